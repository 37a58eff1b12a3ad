/*
 * Tests PowerFileFinder on a small tree whose matches sit in a subfolder file and in a class entry
 * inside a zip nested in a jar; a recursive search reports exactly those two.
 */
package br.com.meldaria.skw.environment.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldaria.util.ZipUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Procura por expressão do nome na pasta, nas subpastas e dentro de jars/zips (também aninhados).
 */
public class PowerFileFinderTest {

	@Test
	public void achaNaPastaENosZips() throws Exception {
		File pasta = new File("target/o3").getAbsoluteFile();
		new File(pasta, "sub").mkdirs();
		Files.write(new File(pasta, "sub/Relatorio.jrxml").toPath(), new byte[1]);
		Files.write(new File(pasta, "outro.txt").toPath(), new byte[1]);
		// lib.jar holds interno.zip, which holds x/Relatorio.class.
		byte[] interno = ZipUtils.zip("x/Relatorio.class", new byte[1]);
		Files.write(new File(pasta, "lib.jar").toPath(), ZipUtils.zip("interno.zip", interno));

		StringBuilder saida = new StringBuilder();
		PowerFileFinder finder = new PowerFileFinder(pasta, Pattern.compile("Relatorio"));
		// Each hit is appended as a path plus "\n", nested entries joined with "::".
		finder.setOuputProgress(saida::append);
		finder.find();
		String achados = saida.toString();
		assertTrue(achados, achados.contains(new File(pasta, "sub/Relatorio.jrxml").getPath() + "\n"));
		assertTrue(achados, achados.contains(new File(pasta, "lib.jar") + "::interno.zip::x/Relatorio.class\n"));
		// Only two lines: non-matching files and the containers themselves are not reported.
		assertEquals(achados, 2, achados.split("\n").length);

		saida.setLength(0);
		// Without recursion neither hit is reached, and the top-level names do not match.
		finder.setRecursive(false);
		finder.find();
		assertEquals("", saida.toString());
	}
}
