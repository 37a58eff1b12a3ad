/*
 * Sends a fixed sequence of raw bytes to the default print service as an auto-detected byte
 * document; any failure, including having no default printer, is only printed to the error stream.
 */
package br.com.meldaria.snktrayprinter.helpers;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

public class PdvHelper {

	public static void acionarGaveta() {
		try {

			PrintService printService = PrintServiceLookup.lookupDefaultPrintService();

			byte[] comandoAbertura = new byte[] { 27, 112, 0, 10, 100 };

			DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
			Doc doc = new SimpleDoc(comandoAbertura, flavor, null);

			DocPrintJob job = printService.createPrintJob();
			job.print(doc, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
