/*
 * Produces a sample printer test page as a standalone command-line program. It loads a JRXML
 * template from the classpath next to this class and compiles it. It then fills it with fixed
 * parameters and an empty data source and writes the filled report to a file in JasperReports XML
 * export format.
 */
package br.com.meldaria.snktrayprinter.window;

import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;

import com.meldaria.util.JasperReportsUtils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class CompilePrintTestPage {

	@SuppressWarnings("rawtypes")
    public static void main(String[] args) throws Exception {
		System.out.println("\nLendo JasperPrint");
		// The template and image are looked up relative to this class's package. If the template
		// is missing, getResourceAsStream returns null and reading fails.
		byte[] templateFile = FileUtil
		        .readStream(CompilePrintTestPage.class.getResourceAsStream("printer_test_template.jrxml")).getBytes();
		JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(templateFile));
		// NO_PAGES applies only when the data source has no records. JREmptyDataSource() supplies
		// a single record, so the page is still produced.
		design.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
		// Report expressions are compiled as Java code.
		design.setLanguage("java");
		System.out.println("Compilando JasperPrint.");
		Map<String, Object> jasperParams = new HashMap<String, Object>();
        jasperParams.put("nomeImp", "impressora");
        jasperParams.put("VERSAOWB", SnkLocalAppConfig.getInstance().getVersao());
        // getPath gives only the path part of the image URL, and the report receives it as a plain
        // string.
        jasperParams.put("IMGPATH",  CompilePrintTestPage.class.getResource("print-service.png").getPath());
		System.out.println("Gerando relatorio");
		JasperReport report = JasperReportsUtils.compileReport(design);
        JasperPrint print = JasperFillManager.fillReport(report, jasperParams, new JREmptyDataSource());
		// Output path: first argument (default target/printer_test_page.xml); its folder must exist.
		FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "target/printer_test_page.xml");
		JasperExportManager.exportReportToXmlStream(print, out);
		out.flush();
		out.close();
	}
}
