/*
 * Runs CompilePrintTestPage's main with an output path and checks the file holds a filled Jasper
 * print of the test page, with the printer name and product title.
 */
package br.com.meldaria.snktrayprinter.window;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A página de teste da impressora é compilada, preenchida e gravada no arquivo do argumento.
 */
public class CompilePrintTestPageTest {

	@Test
	public void gravaPaginaPreenchida() throws Exception {
		File saida = new File("target/o2/pagina_teste.xml");
		saida.getParentFile().mkdirs();
		// Deleting first ensures the checks read a file written by this run, not one left by an
		// earlier build.
		saida.delete();
		CompilePrintTestPage.main(new String[] { saida.getPath() });
		String xml = new String(Files.readAllBytes(saida.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<jasperPrint"));
		assertTrue(xml.contains("Página de teste de impressão"));
		assertTrue(xml.contains("Impressora: impressora"));
		assertTrue(xml.contains("Web Connection "));
	}
}
