/*
 * Prints raw bytes, usually text encoded as ISO-8859-1, either to a named print service or, when
 * the name looks like a file path, into that file. print chooses between the two. On the file
 * route, unless silent mode is set, the user is told on the Swing event thread, and on Windows is
 * offered to open the file. Copies go out as separate jobs of one copy each.
 */
package br.com.meldaria.mge.core.applet.impressao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.swing.JOptionPane;

public class TextPlainPrinter {
	private byte[] bytesToPrint;
	private boolean printInSilence;
	private int copies = 1;

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies < 1 ? 1 : copies;
	}

	public TextPlainPrinter(String text) throws Exception {
		// Encodes as ISO-8859-1, so characters outside that set are replaced.
		this(text.getBytes("ISO-8859-1"));
	}

	public TextPlainPrinter(byte[] bytes) {
		bytesToPrint = bytes;
	}

	public void setPrintInSilence(boolean printInSilence) {
		this.printInSilence = printInSilence;
	}

	protected boolean printerNameIsAFile(String printerName) {
		// Accepts an optional drive letter, then letters, digits, underscores, spaces and either
		// kind of slash, ending in a dot and exactly three word characters: "C:\temp\saida.txt" or
		// "/tmp/out.txt" match, while "HP Laser" or "out.text" do not.
		Pattern regexPathWinLinux = Pattern.compile(
				"^(\\w:)?[/\\\\\\w\\s]+?\\.\\w{3}$", Pattern.CASE_INSENSITIVE
						| Pattern.MULTILINE | Pattern.DOTALL);
		return regexPathWinLinux.matcher(printerName).find();
	}

	private void gravaArquivo(final String printerName) throws Exception {
		final File nomeArq = new File(printerName);
		if (nomeArq.exists())
			nomeArq.delete();
		FileOutputStream outLib = new FileOutputStream(nomeArq);
		try {
			outLib.write(bytesToPrint);
			outLib.flush();
		} finally {
			outLib.close();
		}

		if (!printInSilence) {
			// Deferred to the event thread so the dialogs come from Swing's thread without holding
			// up the caller, which has already had its result.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						boolean isWindows = System.getProperty("os.name").toUpperCase()
								.indexOf("WINDOWS") > -1;
						if (!isWindows)
							JOptionPane
									.showMessageDialog(
											null,
											"A impressão foi direcionada para o arquivo '"
													+ nomeArq
															.getCanonicalPath()
													+ "'.");
						else {
							Object[] options = { "Sim", "Não" };
							int resp = JOptionPane
									.showOptionDialog(
											null,
											"A impressão foi direcionada para o arquivo '"
													+ nomeArq
															.getCanonicalPath()
													+ "'.\nDeseja visualizar o arquivo?",
											"Impressão",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE, null,
											options, options[1]);
							if (resp == JOptionPane.YES_OPTION
									&& nomeArq.exists()) {
								// The Windows start command opens the file with its associated
								// program; the first quoted argument is the window title that
								// start expects.
								String cmd = "cmd.exe /c start \"Visualização de Arquivo\" \""
										+ nomeArq.getCanonicalPath() + "\"";
								Runtime.getRuntime().exec(cmd);
							}
						}
					} catch (Exception e) {
						// This failure happens on the event thread, so the caller of print never
						// sees it.
						IllegalStateException error = SKError.registry( TSLevel.ERROR, "CORE_E00064", new IllegalStateException() );
						error.initCause( e );
						throw error;
					}
				}
			});
		}
	}

	public boolean print(String printerName) throws Exception {

		if (printerNameIsAFile(printerName)) {
			gravaArquivo(printerName);
			return true;
		}
		PrintService[] printers = PrintServiceLookup.lookupPrintServices(null,
				null);
		PrintService printer = null;
		// There is no break, so when several services share the name ignoring case, the last one
		// wins; a null flavor lists every service.
		for (PrintService prt : printers) {
			if (prt.getName().equalsIgnoreCase(printerName))
				printer = prt;
		}
		if (printer == null)
			throw SKError.registry( TSLevel.ERROR, "CORE_E00065",
					new PrinterNotFoundException( "Não foi possível encontrar a impressora "
							+ printerName + "." ) );

		int remaining = copies;
		// With copies = 3 this loop submits three separate jobs, each asking for a single copy.
		while (remaining-- > 0) {
			SimpleDoc textDocument = new SimpleDoc(bytesToPrint,
					DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
			PrintRequestAttributeSet printerAttributes = new HashPrintRequestAttributeSet();

			printerAttributes.add(new JobName("ImpressaoW", null));
			printerAttributes.add(new Copies(1));

			DocPrintJob printJob = printer.createPrintJob();
			printJob.print(textDocument, printerAttributes);
		}
		return true;
	}

	public Collection<String> getAvailablePrinters() {
        Collection<String> availablePrinters = new HashSet<String>();

        for( PrintService print : PrintServiceLookup.lookupPrintServices( null, null ) ) {
            availablePrinters.add( print.getName() );
        }

        return availablePrinters;
    }
}
