/*
 * Client side of attachment handling. It opens the attachment and importer frames on the applet
 * thread, and it streams a local file to the anexosApplet.mge servlet, returning the key the
 * server assigns. It runs either embedded or standalone. A non-null parameter map selects
 * standalone mode, and getParameter, getCodeBase and the cookie header then take their values from
 * that map. The upload writes the file in 1 KB chunks and reports progress to an optional
 * UploadListener. It then reads back a serialized Map holding either msgErro or chave.
 */
package br.com.meldaria.mge.core.applet.anexo;

import br.com.meldaria.dwf.view.applets.util.AppletBase;
import br.com.meldaria.dwf.view.applets.util.Base64Impl;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class AnexoApplet extends AppletBase {
	private AnexoFrame anexoFrame;
	/**
	 * Set only by the map constructor; a non-null value is what marks standalone mode.
	 */
	private Map<String, String> standaloneParams;

	
	public AnexoApplet(Map<String, String> params) {
		this();
		this.standaloneParams = params;
	}
	
	public AnexoApplet() {
		try {
			// A failure to set the system look and feel is only printed, and the default look
			// stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void showImportador(final int codAta, final String tipo, final String script) {
		AppletThreadTask task = new AppletThreadTask(new AppletTaskCallback() {
			@Override
			public void execute() throws Exception {
				AnexosImportadorFrame frame = new AnexosImportadorFrame(AnexoApplet.this, codAta, tipo, script);

				frame.setVisible(true);
			}
		});
		execOnAppletThread(task);
	}


	public void showApplet(final int codAta, final String tipo, final String descricao, final String pathArquivo, final String closeScript) {
		AppletThreadTask task = new AppletThreadTask(new AppletTaskCallback() {
			@Override
			public void execute() throws Exception {

				// A single frame is reused unless it was never built or has been closed, so a
				// second call only shows the open frame with its earlier arguments.
				if (anexoFrame == null || anexoFrame.isClosed()) {
					anexoFrame = new AnexoFrame(AnexoApplet.this, pathArquivo, codAta, descricao, tipo, closeScript);
				}
				anexoFrame.setVisible(true);
				anexoFrame.setTitle("Anexo");
				anexoFrame.setIconifiable(false);
			}
		});
		execOnAppletThread(task);
	}

	public String uploadAnexo(final BigDecimal codAta, final String tipo, final String descricao, final String pathArquivo, final boolean abrirArquivo) throws Exception {
		// Same upload with no listener, so no progress or status callbacks are made.
		return uploadAnexo( codAta,  tipo,  descricao,  pathArquivo,  abrirArquivo,null);
	}
	/**
	 * @return null se o arquivo nao existir ou se o envio for interrompido. Em outros casos o retorno sera a chave do anexo
	 */
	public String uploadAnexo(final BigDecimal codAta, final String tipo, final String descricao, final String pathArquivo, final boolean abrirArquivo, UploadListener listener) throws Exception {
		InputStream fInput = null;
		OutputStream out = null;
		try {
			File file = new File(pathArquivo);
			if (!file.exists()) {
				if (listener != null) {
					listener.onFileNotFound();
				}
				return null;
			}

			// The size is read before streaming and sent in the length query parameter.
			final long length = file.length();
			if (listener != null) {
				listener.beforeStart(length);
			}

			fInput = new FileInputStream(file);

			// Path and description are Base64-encoded, with '=' replaced by '@' and line breaks
			// removed, so each fits in one query value. getBytes uses the platform default
			// charset.
			String pathEncode = Base64Impl.encode(pathArquivo.getBytes()).replaceAll("=", "@").replaceAll("\r", "").replaceAll("\n", "").trim();
			String descricaoEncode = Base64Impl.encode(descricao.getBytes()).replaceAll("=", "@").replaceAll("\r", "").replaceAll("\n", "").trim();
			StringBuffer parametros = new StringBuffer();
			parametros.append("/mge/anexosApplet.mge?acao=salvarAnexo");
			parametros.append("&length=").append(length);
			parametros.append("&codAta=").append(codAta);
			parametros.append("&tipo=").append(tipo);
			parametros.append("&descricao=").append(descricaoEncode);
			parametros.append("&arquivo=").append(pathEncode);
			if(abrirArquivo){
				parametros.append("&colocarNaSessao=true");
			}
			// Only the protocol, host and port of the code base are kept; the path becomes the
			// servlet request built above.
			URL urlServlet = getUrlBase(parametros.toString());
			URLConnection servletConnection = urlServlet.openConnection();
			putCookieOnConnection(servletConnection);

			servletConnection.setDoOutput(true);
			servletConnection.setDoInput(true);

			out = servletConnection.getOutputStream();

			int contador = 0;
			byte buf[] = new byte[1024];
			int qtdLida = 0;
			// The interrupt flag is checked before each read. Each pass writes up to 1024 bytes,
			// flushes and sleeps 5 ms, and contador is the running total given to the listener.
			// Example: a 2500-byte file reports 1024, 2048 and then 2500.
			while (!Thread.currentThread().isInterrupted() && ((qtdLida = fInput.read(buf)) != -1)) {
				out.write(buf, 0, qtdLida);
				out.flush();
				contador += qtdLida;
				if (listener != null) {
					listener.onUploadProgress(contador);
				}
				Thread.sleep(5);
			}

			// After an interrupt, no response is read and null is returned; the finally block
			// still closes both streams.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			if (listener != null) {
				listener.onResponseStart();
			}

			out.flush();

			// The server replies with a Java-serialized Map, read in full before the streams are
			// closed.
			InputStream inputStream = servletConnection.getInputStream();
			Map<String, Object> retorno;
			try {
				ObjectInputStream ois = new ObjectInputStream(inputStream);
				@SuppressWarnings("unchecked")
				Map<String, Object> lido = (Map<String, Object>) ois.readObject();
				retorno = lido;
				ois.close();
			} finally {
				inputStream.close();
			}
			// A server error message becomes an exception registered under code CORE_E00178, so
			// onFinish is not called.
			if (retorno.get("msgErro") != null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00178", new Exception((String) retorno.get("msgErro")));
			}

			if (listener != null) {
				listener.onFinish();
			}

			return (String) retorno.get("chave");
		} finally {
			// Close errors are printed and shown in a dialog rather than thrown, so they never
			// replace the method's own result or exception.
			try {
				if (fInput != null) {
					fInput.close();
				}
				if (out != null) {
					out.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	@Override
	public String getParameter(String name) {
		if (standaloneParams!=null) {
			return this.standaloneParams.get(name);
		}else {
			return super.getParameter(name);
		}			
	}
	
	@Override
	public URL getCodeBase() {
		URL value = null;
		try {
			if (standaloneParams!=null) {
				// In standalone mode the code base is the origin parameter plus /mge. A malformed
				// URL is printed, and null is returned.
				value = new URL(getParameter("origin")+"/mge");
			}else {
				value = super.getCodeBase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private void putCookieOnConnection(URLConnection conn) {
		// A Cookie header is copied from the parameters only in standalone mode; in embedded mode
		// none is set here.
		if (standaloneParams!=null) {
			String cookie = getParameter("cookie");
			if (cookie!=null) {
				conn.setRequestProperty("Cookie",cookie);
			}	
		}
	}

	private URL getUrlBase(String file) throws Exception {
		URL codeBaseUrl;
		codeBaseUrl = getCodeBase();
		return new URL(codeBaseUrl.getProtocol(), codeBaseUrl.getHost(), codeBaseUrl.getPort(), file);
	}
}
