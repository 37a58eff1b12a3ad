/*
 * Loads a document either from an HTTP endpoint or from a `BuildPdfInputStreamListener`, then
 * shows it. When the `contentTypeJasper` parameter is "S", the stream is read as gzip-compressed
 * Jasper print XML and shown in a `SanJasperViewer` window. Otherwise the raw bytes are saved to a
 * temp PDF that the operating system opens. `getParameter` and `getCodeBase` are overridden to
 * read from the constructor's map when one is given, so URLs, cookies and email defaults all come
 * from that map. The email sender and stream listener must be set before `init`, and `print`
 * relies on `pdfBytes` having been filled by `init` or `openFile`.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import br.com.meldaria.dwf.view.applets.util.AppletBase;
import br.com.meldaria.mge.core.applet.visualizadorpdf.font.Fonts;
import br.com.meldaria.mge.core.applet.visualizadorpdf.icons.IconLookup;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;
import com.sun.pdfview.PDFFile;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.xml.JRPrintXmlLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;

@SuppressWarnings("unchecked")
public class SanPDFViewer extends AppletBase {
	private static final long serialVersionUID = 2664137786203267202L;
	/**
	 * Chunk size for the read loop in `openFile`, and the initial capacity of its output buffer.
	 */
	private static final int DEFAUL_BLOCK_SIZE = 512;
	/**
	 * Selector for `formatMessage`; this one builds the default email subject.
	 */
	private static final char ASSUNTO_EMAIL = 'A';
	private static final char MENSAGEM_EMAIL = 'M';
	private static final char FORMAT_JPRINT_PDF = 'P';
	/**
	 * Whole document as bytes, set by the non-Jasper branch of `init` or by `openFile`; `print`
	 * reparses it from here.
	 */
	private byte[] pdfBytes;
	/**
	 * Each key is matched as a substring of a lowercased PDF base font name, and its value is a
	 * resource name loaded relative to the `Fonts` class.
	 */
	private Map<String, String> pdfFonts;
	/**
	 * When non-null, this map answers every `getParameter` call, and `init` and
	 * `verifyInfoMessage` write back into it.
	 */
	private Map<String, String> standaloneParams;
	private Container wraper = null;
	private EmailSender emailSender;
	/**
	 * Set at the start of `init` and read again by `getPdfInputStream`, which gzip-decodes the
	 * response only when this is true.
	 */
	private Boolean fileJasper = false;
	private BuildPdfInputStreamListener buildPdfInputStreamListener;

	/**
	 * Callback for sending the report by email; `verifyInfoMessage` reads only the "email" and
	 * "filename" keys of `getInfoMessage`.
	 */
	public static interface EmailSender {
		public void sendEmail(String email, String subject, String message) throws Exception;

		public HashMap<String, String> getInfoMessage() throws Exception;
	}

	/**
	 * When set, supplies the Jasper stream instead of the HTTP fetch, and `afterLoadStream` is
	 * called in place of closing that stream.
	 */
	public static interface BuildPdfInputStreamListener {
		public InputStream getInputStream() throws Exception;

		public void afterLoadStream() throws IOException;

	}

	/**
	 * Wraps the Jasper XML stream so control characters that XML 1.0 forbids reach the parser as
	 * spaces; for example byte 0x07 is read as 0x20.
	 */
	public static class FilterBytesInputStream extends InputStream {
		private InputStream delegate;

		public FilterBytesInputStream(InputStream in) {
			delegate = in;
		}

		@Override
		public int read() throws IOException {
			// Only the single-byte `read` is overridden, so bulk reads go through `InputStream`'s
			// default loop over this method and are filtered too.
			int b = delegate.read();
			// control bytes other than tab, line feed and carriage return become spaces
			if (b >= 0 && b <= 31 && (b != 10 && b != 13 && b != 9)) {
				b = ' ';
			}

			return b;
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}
	}

	/**
	 * Creates the viewer with the given parameters
	 * 
	 * @param params
	 *            - viewer parameters
	 */
	public SanPDFViewer(Map<String, String> params) {
		// A non-null map switches `getParameter` and `getCodeBase` into map mode.
		this.standaloneParams = params;
	}

	/**
	 * Loads the document and opens it
	 */
	@Override
	public void init() {

		InputStream istr = null;
		// Only the exact value "S" selects the Jasper branch; null or any other value falls
		// through to the plain PDF branch.
		fileJasper = "S".equals(standaloneParams.get("contentTypeJasper"));
		if (fileJasper) {
			SanJasperViewer sjv = null;
			String title = "Pré-visualização de Impressão";
			try {

				// A registered listener takes precedence over the HTTP fetch.
				if (buildPdfInputStreamListener != null) {
					istr = buildPdfInputStreamListener.getInputStream();
				} else {
					istr = new FilterBytesInputStream(getPdfInputStream());
				}

				// Set globally on the shared Jasper context, so reports that name fonts absent on
				// this machine still render.
				DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.awt.ignore.missing.font", "true");

				JasperPrint jp = null;

				try {
					jp = JRPrintXmlLoader.load(istr);
				} finally {

					// Runs in `finally` so the stream is released even when the XML fails to
					// parse.
					if (buildPdfInputStreamListener != null) {
						buildPdfInputStreamListener.afterLoadStream();
					} else {
						IOUtils.closeQuietly(istr);
					}
				}

				sjv = new SanJasperViewer(jp, false);
				// Must run before `addSendEmail`, because it fills "assunto", "mensagem" and
				// "emailUsuLogado" in the map that the following `getParameter` calls read.
				verifyInfoMessage();

				boolean permiteImprimir = "S".equals(getParameter("permiteImprimir"));
				boolean permiteExportar = "S".equals(getParameter("permiteExportar"));

				if ("S".equals(getParameter("canSendViaEmail")) && permiteExportar) {
					sjv.addSendEmail(emailSender, getParameter("emailUsuLogado"), getParameter("assunto"),
							getParameter("mensagem"), this.getCodeBase().toString(), this.getParameter("cookie"));
				}

				// Index 1 is removed before index 0 so that index 0 still names the same button.
				// The export-only case removes nothing.
				if (!permiteImprimir && !permiteExportar) {
					sjv.removeButton(1);
					sjv.removeButton(0);

				} else if (permiteImprimir && !permiteExportar) {
					sjv.removeButton(0);
				}

				if (getParameter("logo").equals("Meldaria")) {
					sjv.setIconImage(((ImageIcon) IconLookup.getSmallIcon("logo/sankhyasmall.png")).getImage());
				} else {
					sjv.setIconImage(((ImageIcon) IconLookup.getSmallIcon("logo/jivasmall.png")).getImage());
				}
				sjv.setTitle(title);

				sjv.setExtendedState(JFrame.MAXIMIZED_BOTH);
				sjv.setVisible(true);

			} catch (Exception e) {
				// Any failure in loading, building or showing the Jasper window ends here as one
				// generic dialog.
				JOptionPane.showMessageDialog(this, "Não foi possível gerar o PDF.", title, JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}

		else {
			try {
				// `fileJasper` is false here, so `getPdfInputStream` returns the response body
				// without gzip decoding.
				istr = getPdfInputStream();
				try {
					this.pdfBytes = IOUtils.toByteArray(istr);
				} finally {
					istr.close();
				}
			} catch (IOException e) {
				// Unlike the viewer errors, a read failure is registered and thrown out of `init`,
				// so nothing is opened.
				throw SKError.registry(TSLevel.ERROR, "CORE_E00066",
						new IllegalArgumentException(e));

			}

			try {
				// Marked for deletion when the JVM exits, since the external viewer may still hold
				// the file after `init` returns.
				File pdfFile = File.createTempFile("visualizadorPDF", ".pdf");
				pdfFile.deleteOnExit();
				FileUtils.writeByteArrayToFile(pdfFile, pdfBytes);
				open(pdfFile);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Case-insensitive match of "mac" anywhere in the "os.name" system property.
	 */
	public static boolean isMacOS() {
		String OS = System.getProperty("os.name").toLowerCase();
		return OS.indexOf("mac") >= 0;
	}

	/**
	 * On macOS the file is handed to /usr/bin/open; elsewhere `Desktop` is used, and if it is
	 * unsupported the user sees a dialog instead of an exception.
	 */
	public static void open(File f) throws Exception {

		if (isMacOS()) {
			Runtime.getRuntime().exec(new String[] { "/usr/bin/open", f.getAbsolutePath() });
		} else {
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(f);
			} else {
				JOptionPane.showMessageDialog(null, "Não foi possível abrir o arquivo, SO não suportado.");
			}
		}

	}

	/**
	 * Silently prints the loaded PDF on the printer with the given name.
	 * 
	 * @param nomeImpressora Printer name you want to use.
	 */
	private void print(String nomeImpressora) {
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(getPrinter(nomeImpressora));
			InputStream is = new ByteArrayInputStream(pdfBytes);
			PDDocument doc = PDDocument.load(is);
			// Fonts are swapped in memory before the silent print; the stored `pdfBytes` are not
			// changed.
			this.fixFontBug(doc);
			doc.silentPrint(job);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the printer of the service provider with the informed name
	 * 
	 * @param name the printer name
	 * @return the printer service
	 */
	private PrintService getPrinter(String name) {
		// Queries every service with no flavor filter; the first exact, case-sensitive name match
		// wins, and null is returned if none matches.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

		for (PrintService s : services) {
			if (s.getName().equals(name)) {
				return s;
			}
		}

		return null;
	}

	/**
	 * Replaces the fonts of every page with bundled TrueType fonts before printing.
	 */

	@SuppressWarnings("rawtypes")
	private void fixFontBug(PDDocument doc) throws IOException {
		for (Object pageObj : doc.getDocumentCatalog().getAllPages()) {
			PDPage page = (PDPage) pageObj;

			Map<String, PDFont> fonts = page.getResources().getFonts();
			for (String key : fonts.keySet()) {
				PDFont font = fonts.get(key);
				// `baseFont` is already lowercase, so `pdfFonts` keys must be lowercase to ever
				// match.
				String baseFont = font.getBaseFont().toLowerCase();

				String fontsKey = "";
				// If several keys are substrings of the name, the last one in the map's iteration
				// order is used.
				for (String ks : this.pdfFonts.keySet()) {
					if (baseFont.toLowerCase().contains(ks)) {
						fontsKey = ks;
					}
				}
				if (pdfFonts.containsKey(fontsKey)) {
					fonts.put(key,
							PDTrueTypeFont.loadTTF(doc, Fonts.class.getResourceAsStream(pdfFonts.get(fontsKey))));
				} else if (fontsKey.contains("arial-boldmt") || baseFont.toLowerCase().contains("arial-boldmt")) {
					fonts.put(key, PDTrueTypeFont.loadTTF(doc, Fonts.class.getResourceAsStream("arialbd.ttf")));

				} else {
					fonts.put(key, PDTrueTypeFont.loadTTF(doc, Fonts.class.getResourceAsStream("arial.ttf")));
				}
			}

			// Writes the modified map back into the page resources so the replacements take
			// effect.
			page.getResources().setFonts(fonts);
		}
	}

	/**
	 * Returns the name of the default printer
	 * 
	 * @return name
	 */
	public String getPrintDefault() {
		PrintService svc = PrintServiceLookup.lookupDefaultPrintService();
		// Returns null when the platform reports no default printer.
		return svc != null ? svc.getName() : null;
	}

	/**
	 * Returns the list of all available printers of the service provider
	 * 
	 * @return list with the printer names
	 */
	public Collection<String> getAvailablePrinters() {
		// A set, so services that share a name are listed once; only services accepting
		// `PRINTABLE` data are included.
		Collection<String> availablePrinters = new HashSet<String>();
		PrintService[] printServices = PrintServiceLookup
				.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

		for (PrintService printService : printServices) {
			availablePrinters.add(printService.getName());
		}

		return availablePrinters;
	}

	/**
	 * Sets the system Look and Feel
	 */
	private void setupLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the subject, message and user email are all non-empty, only "jrprint" is rewritten to
	 * "pdf" in the subject and message. Otherwise defaults from `emailSender` fill just the empty
	 * fields, and only when both "email" and "filename" are present.
	 */
	private void verifyInfoMessage() {

		String emailUsuLogado = getParameter("emailUsuLogado") != null ? getParameter("emailUsuLogado") : "";
		String assunto = getParameter("assunto") != null ? getParameter("assunto") : "";
		String mensagem = getParameter("mensagem") != null ? getParameter("mensagem") : "";
		HashMap<String, String> infoMessage = null;
		if ((emailUsuLogado != null && !emailUsuLogado.isEmpty()) && (assunto != null && !assunto.isEmpty())
				&& (mensagem != null && !mensagem.isEmpty())) {
			if (assunto != null && !assunto.isEmpty() && assunto.contains("jrprint")) {
				standaloneParams.put("assunto", formatMessage(assunto, FORMAT_JPRINT_PDF));
			}
			if (mensagem != null && !mensagem.isEmpty() && mensagem.contains("jrprint")) {
				standaloneParams.put("mensagem", formatMessage(mensagem, FORMAT_JPRINT_PDF));
			}

		} else {
			try {
				if (emailSender != null) {
					infoMessage = emailSender.getInfoMessage();
					if (infoMessage != null && infoMessage.get("email") != null && infoMessage.get("filename") != null) {
						if (assunto.isEmpty()) {
							standaloneParams.put("assunto", formatMessage(infoMessage.get("filename"), ASSUNTO_EMAIL));
						}
						if (mensagem.isEmpty()) {
							standaloneParams.put("mensagem", formatMessage(infoMessage.get("filename"), MENSAGEM_EMAIL));
						}
						if (emailUsuLogado.isEmpty()) {
							standaloneParams.put("emailUsuLogado", infoMessage.get("email"));
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Example: filename "vendas.jrprint" gives subject "Relatório ( vendas.pdf )" and message
	 * "Segue em anexo o relatório ( vendas.pdf ) gerado no dia " plus the current date, " às "
	 * plus the current time, and a final period. An unknown selector gives an empty string.
	 */
	private String formatMessage(String message, char tipoMessage) {
		StringBuffer infoMessage = new StringBuffer();
		switch (tipoMessage) {
		case FORMAT_JPRINT_PDF:
			message = replaceJRPrintToPDF(message);
			infoMessage.append(message);
			break;

		case ASSUNTO_EMAIL:
			message = replaceJRPrintToPDF(message);
			infoMessage.append("Relatório ( ");
			infoMessage.append(message != null ? message : "Sem nome");
			infoMessage.append(" )");
			break;

		case MENSAGEM_EMAIL:
			message = replaceJRPrintToPDF(message);
			infoMessage.append("Segue em anexo o relatório ( ");
			infoMessage.append(message != null ? message : "Sem nome");
			infoMessage.append(" ) gerado no dia ");
			// Date and time are read by two separate calls to `TimeUtils.getNow`.
			infoMessage.append(TimeUtils.getNow("dd/MM/yyyy"));
			infoMessage.append(" às ");
			infoMessage.append(TimeUtils.getNow("HH:mm:ss"));
			infoMessage.append(".");

			break;

		default:
			break;
		}

		return infoMessage.toString();
	}

	private String replaceJRPrintToPDF(String message) {
		if (message != null && message.contains("jrprint")) {
			// Every occurrence is replaced; `replaceAll` takes a regex, but "jrprint" has no
			// special characters, so it matches literally.
			message = message.replaceAll("jrprint", "pdf");
		}
		return message;
	}

	private InputStream getPdfInputStream() throws IOException {
		String urlStr;
		String chaveArquivo = getParameter("chaveArquivo");
		// A file key takes precedence: the URL is built on the code base with the key appended.
		// Without a key, the "pdfUrl" parameter is used as given.
		if (chaveArquivo != null) {
			urlStr = getCodeBase()
					+ "/visualizadorArquivos.mge?sanPdfViewer=S&protegido=S&chaveArquivo=" + chaveArquivo;
		} else {
			urlStr = getParameter("pdfUrl");
		}
		URL url = new URL(urlStr);

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);

		// The cookie header is sent only in map mode, where "cookie" comes from the constructor's
		// map.
		if (standaloneParams != null) {
			String cookie = this.getParameter("cookie");
			if (cookie != null) {
				urlConnection.setRequestProperty("Cookie", cookie);

			}
		}
		// Jasper content is expected gzip-compressed on the wire; PDF content is read as sent.
		if (fileJasper)
			return new GZIPInputStream(urlConnection.getInputStream());
		else
			return urlConnection.getInputStream();
	}

	/**
	 * Reads the whole response into `pdfBytes` in 512-byte chunks, then wraps it for PDFRenderer.
	 * On an IOException it shows a dialog and returns null.
	 */
	private PDFFile openFile() {
		PDFFile pdfFile = null;
		try {
			InputStream istr = getPdfInputStream();
			BufferedInputStream bis = null;
			ByteArrayOutputStream bos = null;

			try {
				bis = new BufferedInputStream(istr);
				bos = new ByteArrayOutputStream(DEFAUL_BLOCK_SIZE);

				int readBytes = 0;
				byte[] buf = new byte[DEFAUL_BLOCK_SIZE];

				while ((readBytes = bis.read(buf)) > -1) {
					if (readBytes > 0)
						bos.write(buf, 0, readBytes);
				}

				this.pdfBytes = bos.toByteArray();
			} finally {
				if (bos != null) {
					bos.close();
				}
			}

			ByteBuffer buffer = ByteBuffer.wrap(this.pdfBytes);
			pdfFile = new PDFFile(buffer);
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this, "Não foi possível carregar o arquivo de PDF!\n" + ioe.getMessage());
			ioe.printStackTrace();
		}
		return pdfFile;
	}

	@Override
	public String getParameter(String name) {
		// In map mode a missing key yields null; there is no fallback to applet parameters.
		if (standaloneParams != null) {
			return standaloneParams.get(name);
		}

		return super.getParameter(name);
	}

	public void setWraper(Container wraper) {
		this.wraper = wraper;
	}

	/**
	 * Must be set before `init` for the sender's defaults and the email button to be used.
	 */
	public void setEmailSender(EmailSender emailSender) {
		this.emailSender = emailSender;
	}

	/**
	 * Must be set before `init`, which checks it once when choosing the Jasper stream source.
	 */
	public void setBuildPdfInputStreamListener(BuildPdfInputStreamListener buildPdfInputStreamListener) {
		this.buildPdfInputStreamListener = buildPdfInputStreamListener;
	}

	@Override
	public URL getCodeBase() {
		URL value = null;
		try {
			if (standaloneParams != null) {
				value = new URL(getParameter("origin") + "/mge");
			} else {
				value = super.getCodeBase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

}
