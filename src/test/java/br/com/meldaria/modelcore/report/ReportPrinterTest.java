/*
 * Tests two steps on a report built in memory from a tiny JRXML. compileReport, under a profile
 * with the JIVA environment, adds a full-page background watermark and a small page footer
 * directly to the JasperDesign. The watermark is left out when the report declares NO_WATERMARK,
 * and also under the other environment. The report is then filled and sent to a printer backed by
 * a folder, where each job becomes a new .ps file.
 */
package br.com.meldaria.modelcore.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mge.core.applet.impressao.PrinterNotFoundException;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.JasperReportsUtils.JasperReportProfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.junit.Test;

/**
 * Relatório compilado por JasperReportsUtils (marca d'água do perfil JIVA) e impresso por ReportPrinter
 * na impressora em arquivo (-Dimpressoras.pasta).
 */
public class ReportPrinterTest {

	/**
	 * The parametro text goes right before the title band, so "" gives a plain report and a
	 * parameter element declares one; the page is 842 high with 20-point top and bottom margins.
	 */
	private static JasperDesign design(String parametro) throws Exception {
		String jrxml = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"teste\" pageWidth=\"595\""
				+ " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
				+ parametro + "<title><band height=\"30\"><staticText><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
				+ "<text><![CDATA[Relatório impresso]]></text></staticText></band></title></jasperReport>";
		return JRXmlLoader.load(new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void marcaDaguaDoPerfilJiva() throws Exception {
		JasperReportProfile perfil = new JasperReportProfile();
		perfil.environment = JasperReportProfile.Environment.JIVA;
		perfil.totalHeightBands = 30;
		JasperDesign comMarca = design("");
		// Band heights are keyed by band name; the single title band is 30, matching the profile's
		// totalHeightBands.
		assertEquals(Integer.valueOf(30), JasperReportsUtils.getHeightValidBands(comMarca).get("title"));
		// compileReport changes the design in place, which is why the same object is inspected
		// afterwards.
		JasperReportsUtils.compileReport(comMarca, perfil);
		// 802 is the usable page height, 842 − 20 − 20, so the watermark covers the whole page.
		assertEquals(802, comMarca.getBackground().getHeight());
		assertEquals("gerado por relatorios.example", ((JRStaticText) comMarca.getBackground().getElements()[0]).getText());
		assertEquals(10, comMarca.getPageFooter().getHeight());

		JasperDesign semMarca = design("<parameter name=\"NO_WATERMARK\" class=\"java.lang.String\"/>");
		JasperReportsUtils.compileReport(semMarca, perfil);
		// Declaring NO_WATERMARK suppresses the background even under JIVA.
		assertNull(semMarca.getBackground());
		perfil.environment = JasperReportProfile.Environment.MELDARIA;
		JasperDesign meldaria = design("");
		JasperReportsUtils.compileReport(meldaria, perfil);
		// Outside JIVA no watermark is added even without the parameter.
		assertNull(meldaria.getBackground());
	}

	@Test
	public void imprimeNaImpressoraEmArquivo() throws Exception {
		// An externally given folder is kept; otherwise jobs go under target/o6/impressoras, with
		// one subfolder per printer.
		if (System.getProperty("impressoras.pasta") == null) {
			System.setProperty("impressoras.pasta", new File("target/o6/impressoras").getAbsolutePath());
		}
		// Headless mode lets the AWT printing code run without a display.
		System.setProperty("java.awt.headless", "true");
		File pasta = new File(System.getProperty("impressoras.pasta"), "Impressora");
		JasperPrint print = JasperFillManager.fillReport(JasperReportsUtils.compileReport(design("")), new HashMap<String, Object>(),
				new JREmptyDataSource());
		ReportPrinter printer = new ReportPrinter(print);
		assertTrue(ReportPrinter.getAvailablePrinters().contains("Impressora"));
		// Counts existing files first, since the folder can keep jobs from earlier runs.
		int antes = pasta.exists() ? pasta.list().length : 0;
		// The lowercase name still matches "Impressora"; the test expects name lookup to ignore
		// case and the call to return true.
		assertTrue(printer.printPages("impressora"));
		File[] arquivos = pasta.listFiles((d, nome) -> nome.endsWith(".ps"));
		// Exactly one new file per print job.
		assertEquals(antes + 1, pasta.list().length);
		assertTrue(arquivos.length > 0);
		try {
			// An unknown name must fail with PrinterNotFoundException and this exact message.
			printer.printPages("Nenhuma");
			fail();
		} catch (PrinterNotFoundException e) {
			assertEquals("Não foi possível encontrar a impressora Nenhuma.", e.getMessage());
		}
	}
}
