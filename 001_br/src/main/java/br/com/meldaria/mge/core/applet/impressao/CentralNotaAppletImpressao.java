/*
 * Prints server documents on this workstation. A comma-separated list of "key" or "key:printer"
 * entries is parsed. Each file is downloaded from visualizadorArquivos.mge, with the session
 * cookie when asked, and retried up to the given count. The file type is detected from its first
 * bytes: PDF, gzipped Jasper print XML, or else plain text. Before printing, a missing printer is
 * replaced by a saved substitute or one the user chooses, and that choice can be written to
 * impressoras.properties. In batch mode every download finishes before the first print.
 */
package br.com.meldaria.mge.core.applet.impressao;

import com.google.gson.Gson;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.xml.JRPrintXmlLoader;

import org.apache.log4j.Logger;

/**
 * Impressão local dos documentos do servidor. Cada documento é "chaveArquivo" ou "chaveArquivo:impressora"
 * (separados por vírgula): o arquivo da sessão vem de visualizadorArquivos.mge e vai para a impressora indicada
 * ou a padrão; PDF pelo PdfPrinter, relatório Jasper pelo ReportPrinter e o resto como texto. Uma impressora
 * que não existe pode ser trocada pelo usuário, e a troca salva fica em impressoras.properties.
 */
public class CentralNotaAppletImpressao {

	private static final Logger log = Logger.getLogger(CentralNotaAppletImpressao.class);
	/**
	 * This is a relative path, so the file is read and written in the process's working directory.
	 */
	private static final File IMPRESSORAS_SUBSTITUTAS = new File("impressoras.properties");

	/**
	 * Only the two-argument constructor sets these: origin prefixes every download URL, and
	 * jsessionId goes in the cookie when the session is used.
	 */
	private String jsessionId;
	private String origin;

	public CentralNotaAppletImpressao() {
	}

	public CentralNotaAppletImpressao(String jsessionId, String origin) {
		this.jsessionId = jsessionId;
		this.origin = origin;
	}

	/**
	 * Nomes das impressoras instaladas, em ordem, como array JSON.
	 */
	public static String getLocalPrinters() {
		// The TreeSet sorts the names and drops any duplicates before they become a JSON array.
		Collection<String> nomes = new TreeSet<String>();
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			nomes.add(service.getName());
		}
		return new Gson().toJson(nomes);
	}

	public String getPrintDefault() {
		PrintService padrao = PrintServiceLookup.lookupDefaultPrintService();
		return padrao != null ? padrao.getName() : null;
	}

	public void doLocalPrinting(String ids) throws Exception {
		// The defaults are a 10-second timeout, no retries and no batching.
		doLocalPrinting(ids, 10, 0, false);
	}

	/**
	 * timeout em segundos para baixar cada documento; tentativas é o número de repetições de um documento que
	 * falhou; em pacotes, todos os documentos são baixados antes de imprimir o primeiro.
	 */
	public void doLocalPrinting(String ids, int timeout, int tentativas, boolean pacotes) throws Exception {
		imprimir(ids, null, true, timeout, tentativas, pacotes);
	}

	public void impressaoDireta(String docs, String codUsu) throws Exception {
		impressaoDireta(docs, codUsu, "S");
	}

	/**
	 * usaSessao "N" baixa os documentos sem o cookie da sessão; a troca de impressora fica guardada por usuário.
	 */
	public void impressaoDireta(String docs, String codUsu, String usaSessao) throws Exception {
		// Any value other than "N" in any case, including null, sends the session cookie.
		imprimir(docs, codUsu, !"N".equalsIgnoreCase(usaSessao), 10, 0, false);
	}

	public void impressaoDiretaTexto(String texto) throws Exception {
		new TextPlainPrinter(texto).print(impressoraDisponivel(getPrintDefault(), null));
	}

	private void imprimir(String docs, String codUsu, boolean usaSessao, int timeout, int tentativas, boolean pacotes)
			throws Exception {
		if (docs == null || docs.trim().isEmpty()) {
			throw new IllegalArgumentException("Nenhum documento para imprimir.");
		}
		List<String[]> documentos = new ArrayList<String[]>();
		for (String doc : docs.split(",")) {
			// The split limit of 2 keeps colons inside the printer name, so "42:\\srv\imp:1" gives
			// key "42" and printer "\\srv\imp:1". An entry with no printer uses the default, which
			// may be null and then goes through substitution.
			String[] partes = doc.trim().split(":", 2);
			documentos.add(new String[] { partes[0], partes.length > 1 ? partes[1] : getPrintDefault() });
		}
		// Only batch mode fills this list. Its indexes line up with documentos because every entry
		// is added in order, and outside batch mode the loop below does nothing.
		List<byte[]> baixados = new ArrayList<byte[]>();
		for (String[] doc : documentos) {
			if (pacotes) {
				baixados.add(baixar(doc[0], usaSessao, timeout, tentativas));
			} else {
				imprimirDocumento(baixar(doc[0], usaSessao, timeout, tentativas), doc[1], codUsu, tentativas);
			}
		}
		for (int i = 0; i < baixados.size(); i++) {
			imprimirDocumento(baixados.get(i), documentos.get(i)[1], codUsu, tentativas);
		}
	}

	private byte[] baixar(String chave, boolean usaSessao, int timeout, int tentativas) throws Exception {
		// Attempts are counted from 0 with no pause between them, so tentativas = 2 allows up to 3
		// downloads; after the last failure the exception is rethrown.
		for (int tentativa = 0;; tentativa++) {
			try {
				URL url = new URL(origin + "/mge/visualizadorArquivos.mge?download=S&chaveArquivo=" + URLEncoder.encode(chave, "UTF-8"));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(timeout * 1000);
				conn.setReadTimeout(timeout * 1000);
				if (usaSessao) {
					conn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionId);
				}
				// A non-200 status becomes an exception and so goes through the same retry path as
				// network errors.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("O servidor respondeu " + conn.getResponseCode() + " para o documento " + chave);
				}
				try (InputStream in = conn.getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					in.transferTo(out);
					return out.toByteArray();
				}
			} catch (Exception e) {
				if (tentativa >= tentativas) {
					throw e;
				}
				log.warn("Nova tentativa de baixar o documento " + chave + ": " + e.getMessage());
			}
		}
	}

	private void imprimirDocumento(byte[] documento, String impressora, String codUsu, int tentativas) throws Exception {
		// The printer is resolved once, before the retries, so the user is asked at most once per
		// document.
		impressora = impressoraDisponivel(impressora, codUsu);
		for (int tentativa = 0;; tentativa++) {
			try {
				// The file is classed as PDF when it starts with "%PDF", and as gzip, holding
				// Jasper print XML, when it starts with bytes 0x1f 0x8b.
				if (documento.length > 4 && documento[0] == '%' && documento[1] == 'P' && documento[2] == 'D' && documento[3] == 'F') {
					new PdfPrinter(documento).print(impressora);
				} else if (documento.length > 2 && documento[0] == (byte) 0x1f && documento[1] == (byte) 0x8b) {
					JasperPrint jasperPrint = JRPrintXmlLoader.load(new GZIPInputStream(new ByteArrayInputStream(documento)));
					new ReportPrinter(jasperPrint).printPages(impressora);
				} else {
					new TextPlainPrinter(documento).print(impressora);
				}
				log.info("Documento impresso em " + impressora);
				return;
			} catch (PrinterNotFoundException e) {
				throw e;
			} catch (Exception e) {
				if (tentativa >= tentativas) {
					throw e;
				}
				log.warn("Nova tentativa de impressão em " + impressora + ": " + e.getMessage());
			}
		}
	}

	/**
	 * A impressora pedida, se existe; senão a substituta salva ou escolhida pelo usuário (sem tela, erro).
	 */
	private String impressoraDisponivel(String impressora, String codUsu) throws Exception {
		// Matching ignores case, so a request for "hp laser" finds "HP Laser".
		Collection<String> disponiveis = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			disponiveis.add(service.getName());
		}
		if (impressora != null && (disponiveis.contains(impressora) || new TextPlainPrinter(new byte[0]).printerNameIsAFile(impressora))) {
			return impressora;
		}
		Properties substitutas = new Properties();
		if (IMPRESSORAS_SUBSTITUTAS.exists()) {
			try (InputStream in = new FileInputStream(IMPRESSORAS_SUBSTITUTAS)) {
				substitutas.load(in);
			}
		}
		// Substitutes are keyed per user when codUsu is given: user "7" and printer "Fiscal" give
		// "7.Fiscal". A null printer gives "null" or "7.null".
		String chave = (codUsu != null ? codUsu + "." : "") + impressora;
		String substituta = substitutas.getProperty(chave);
		// A saved substitute is used only if that printer is still installed; otherwise the flow
		// falls through to the dialog.
		if (substituta != null && disponiveis.contains(substituta)) {
			return substituta;
		}
		// With no display, or no printers at all, no dialog can help, so the method fails.
		if (GraphicsEnvironment.isHeadless() || disponiveis.isEmpty()) {
			throw new PrinterNotFoundException("Não foi possível encontrar a impressora " + impressora + ".");
		}
		SelecaoImpressoraDialog dialog = new SelecaoImpressoraDialog(null, String.valueOf(impressora), disponiveis);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		if (dialog.getImpressoraSelecionada() == null) {
			throw new PrinterNotFoundException("Impressão cancelada: impressora " + impressora + " não encontrada.");
		}
		// Only a ticked "remember" option saves the choice, and the store rewrites the file with
		// every entry loaded above.
		if (dialog.isLembrarConfiguracao()) {
			substitutas.setProperty(chave, dialog.getImpressoraSelecionada());
			try (FileOutputStream out = new FileOutputStream(IMPRESSORAS_SUBSTITUTAS)) {
				substitutas.store(out, "Impressoras substitutas");
			}
		}
		return dialog.getImpressoraSelecionada();
	}
}
