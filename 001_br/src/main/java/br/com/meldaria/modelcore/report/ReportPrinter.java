/*
 * Prints a filled JasperReports report through Java's AWT printing, either on a print service
 * picked by name or through the user's print dialog. The class extends JRPrinterAWT and adds
 * itself to a Book as the Printable for every page, so each page is drawn by the superclass while
 * this code picks the service, the job name and the paper. A static helper lists the names of the
 * services that accept Printable jobs.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.mge.core.applet.impressao.PrinterNotFoundException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collection;
import java.util.HashSet;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

public class ReportPrinter extends JRPrinterAWT {
	private static final byte ORIENTATION_PORTRAIT = 1;
	private static final byte ORIENTATION_LANDSCAPE = 2;
	private JasperPrint jasperPrint;

	public ReportPrinter(JasperPrint jasperPrint) throws JRException {
		super(jasperPrint);

		this.jasperPrint = jasperPrint;
	}

	/**
	 * Collects the name of each service that takes Printable output; the HashSet drops repeated
	 * names, keeps no order and is empty when no service is found.
	 */
	public static Collection<String> getAvailablePrinters() {
		Collection<String> availablePrinters = new HashSet<>();

		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		for (PrintService printService : printServices)
			availablePrinters.add(printService.getName());

		return availablePrinters;
	}

	/**
	 * Dialog fallback is off here, so a null or unknown name always ends in the registered
	 * PrinterNotFoundException.
	 */
	public boolean printPages(String printServiceName) throws JRException, PrinterException, PrinterNotFoundException {
		return printPages(printServiceName, false);
	}

	/**
	 * Returns false only when the dialog was shown and the user cancelled it, and true once
	 * print() has been called.
	 */
	public boolean printPages(String printServiceName, boolean canShowPrinterDialog)
			throws JRException, PrinterException, PrinterNotFoundException {
		// The dialog is chosen up front only for a null name with the dialog allowed, which skips
		// the name lookup.
		boolean showDialog = (printServiceName == null) && (canShowPrinterDialog);
		boolean isOK = true;

		PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		PrintService printerService = null;

		if (!showDialog) {
			// Names match case-insensitively and the first match wins; a null name never matches,
			// because equalsIgnoreCase(null) is false.
			for (int i = 0; i < services.length; ++i) {
				PrintService p = services[i];
				if (p.getName().equalsIgnoreCase(printServiceName)) {
					printerService = p;
					break;
				}
			}
		}

		// Example: an unknown name "X" with canShowPrinterDialog true falls back to the dialog
		// instead of throwing.
		if (printerService == null) {
			if (!canShowPrinterDialog)
				throw SKError.registry(TSLevel.ERROR,
						"CORE_E04989",
						new PrinterNotFoundException("Não foi possível encontrar a impressora " + printServiceName + "."));

			showDialog = true;
		}

		PrinterJob printJob = PrinterJob.getPrinterJob();

		// The job gets a service only when one was matched; on the dialog path the user's choice
		// sets it.
		if (!showDialog) {
			printJob.setPrintService(printerService);
		}

		PageFormat pageFormat = printJob.defaultPage();
		Paper paper = pageFormat.getPaper();

		printJob.setJobName(this.jasperPrint.getName());
		// Landscape paper is given in portrait terms, with width and height swapped: an 842 by 595
		// report becomes 595 by 842 paper, which the LANDSCAPE orientation turns back. Both
		// branches make the imageable area the whole sheet, with zero margins.
		switch (this.jasperPrint.getOrientationValue()) {
			case LANDSCAPE:
				pageFormat.setOrientation(PageFormat.LANDSCAPE);
				paper.setSize(this.jasperPrint.getPageHeight(), this.jasperPrint.getPageWidth());
				paper.setImageableArea(0.0D, 0.0D, this.jasperPrint.getPageHeight(), this.jasperPrint.getPageWidth());

				break;
			default:
				pageFormat.setOrientation(PageFormat.PORTRAIT);
				paper.setSize(this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
				paper.setImageableArea(0.0D, 0.0D, this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
		}

		pageFormat.setPaper(paper);

		// A single Book entry covers every page of the report, all drawn by this printer with the
		// same format.
		Book book = new Book();
		book.append(this, pageFormat, this.jasperPrint.getPages().size());
		printJob.setPageable(book);
		// Any failure from the dialog or from print() is rethrown as a registered JRException.
		try {
			if (showDialog) {
				if (printJob.printDialog())
					printJob.print();
				else
					isOK = false;
			} else
				printJob.print();
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR,
					"CORE_E04990",
					new JRException("Erro ao imprimir:", e));
		}

		return isOK;
	}
}
