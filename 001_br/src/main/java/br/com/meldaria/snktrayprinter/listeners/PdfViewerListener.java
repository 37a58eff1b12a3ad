/*
 * Opens a PDF viewer window for a file on the web server. processMethodRequest copies request
 * parameters into the viewer's map and picks a logo from local configuration. When email is
 * allowed, it attaches a sender that calls the server's EnviadorEmailSP services.
 * BuildPdfInputStreamListenerImpl then fetches the file by HTTP POST with the session cookie;
 * Jasper content is gunzipped and passed through FilteredBytesInputStream to blank control bytes.
 * afterLoadStream closes the stream and client that getInputStream opened.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.visualizadorpdf.SanPDFViewer;
import br.com.meldaria.service.SWServiceInvoker;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PdfViewerListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception {
		if (httpRequest != null) {
			Map<String, String> appletParams = new HashMap<String, String>();
			String mgeSessionId = paramsMap.get("mgeSessionId");
			if (mgeSessionId != null) {
				appletParams.put("cookie", "JSESSIONID=" + mgeSessionId);
			} else {
				appletParams.put("cookie", "JSESSIONID=" + paramsMap.get("jsessionid"));
			}
			appletParams.put("descricao", paramsMap.get("label"));
			appletParams.put("resourceID", paramsMap.get("resourceID"));
			appletParams.put("UID", paramsMap.get("uid"));
			appletParams.put("locale", paramsMap.get("locale"));
			appletParams.put("HTML5", paramsMap.get("HTML5"));
			appletParams.put("encoded", paramsMap.get("encoded"));
			// origin is the field inherited from AbstractHttpListener; the stream listener builds
			// its download URL from it.
			appletParams.put("origin", origin);
			appletParams.put("chaveArquivo", paramsMap.get("chaveArquivo"));
			appletParams.put("contentTypeJasper", paramsMap.get("contentType"));

			appletParams.put("permiteImprimir", paramsMap.get("permiteImprimir"));
			appletParams.put("permiteExportar", paramsMap.get("permiteExportar"));
			appletParams.put("emailUsuLogado", paramsMap.get("emailUsuLogado"));
			appletParams.put("assunto", paramsMap.get("assunto"));
			appletParams.put("mensagem", paramsMap.get("mensagem"));
			appletParams.put("tempoExpirarArquivoEmSegundos", paramsMap.get("tempoExpirarArquivoEmSegundos"));
			appletParams.put("canSendViaEmail", paramsMap.get("canSendViaEmail"));

			// With an embedded web connection, the lowercased embedded company setting is
			// compared. Otherwise getEmpresa() is compared as is, so case matters there.
			if(SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado()) {
				if(SnkLocalAppConfig.DefaultConfigs.EMPRESA.getValue().equals(SnkLocalAppConfig.getInstance().getEmpresaWebConnectionEmbarcado().toLowerCase())) {
					appletParams.put("logo", "Meldaria");
				}else {
					appletParams.put("logo", "Jiva");
				}
			}else {
				if(SnkLocalAppConfig.DefaultConfigs.EMPRESA.getValue().equals(SnkLocalAppConfig.getInstance().getEmpresa())) {
					appletParams.put("logo", "Meldaria");
				}else {
					appletParams.put("logo", "Jiva");
				}
			}
			// Only the exact value "S" turns email on; "s" or null leave it off.
			final boolean canSendViaEmail = "S".equals(paramsMap.get("canSendViaEmail"))? true: false;
			final SanPDFViewer applet = new SanPDFViewer(appletParams);

			if(canSendViaEmail) {
				final String host = origin;
				// Unlike the cookie above, which checks only for null, an empty mgeSessionId also
				// falls back here. With mgeSessionId "", the cookie is "JSESSIONID=" but email
				// calls use jsessionid.
				final String jsessionid = (StringUtils.isNotEmpty(paramsMap.get("mgeSessionId"))) ? paramsMap.get("mgeSessionId") : paramsMap.get("jsessionid");

				// If the host or session is empty, no sender is attached.
				if (StringUtils.isNotEmpty(host) && StringUtils.isNotEmpty(jsessionid)) {

					applet.setEmailSender(new SanPDFViewer.EmailSender() {

						@Override
						public void sendEmail(String to, String subject, String message) throws Exception {

							// For key K with contentTypeJasper "S", this builds <anexos
							// validar="true"><anexo chave="K" fileJasper="true"></anexo></anexos>.
							String anexos = "<anexos validar=\"true\"><anexo chave=\"" + appletParams.get("chaveArquivo") + "\"";
							if("S".equals(appletParams.get("contentTypeJasper")))
								anexos += " fileJasper=\"true\"";

							anexos += "></anexo></anexos>";

							// Subject and message are wrapped in CDATA. The recipient goes into
							// the para attribute as given.
							new SWServiceInvoker(host, jsessionid).call(
									"EnviadorEmailSP.enviarEmail",
									"mge",
									new StringBuilder()
										.append("<email para=\"").append(to).append("\">")
											.append("<assunto><![CDATA[")
												.append(subject)
												.append("]]></assunto>")
											.append("<mensagem><![CDATA[")
												.append(message).append("]]></mensagem>")
												.append(anexos)
										.append("</email>")
									.toString()
									);
						}

						@Override
						public HashMap<String, String> getInfoMessage() throws Exception {
							
							HashMap<String, String> infoMessage = new HashMap<String, String>();
							Document document = new SWServiceInvoker(host, jsessionid).call(
									"EnviadorEmailSP.getInfoMessage",
									"mge",
									"<infoMessage chave=\"" + appletParams.get("chaveArquivo") + "\"></infoMessage>"
									);
							
							// A map is filled only when the root's first child has exactly two
							// children. The first attribute of the first child gives "email" and
							// that of the second gives "filename". Otherwise the map is returned
							// empty, and an exception after the first put leaves only "email".
							Node node = null;
							
							if (document.getDocumentElement().getFirstChild() != null) {
								node = document.getDocumentElement().getFirstChild();
								
								if (node.getChildNodes() != null && node.getChildNodes().getLength() == 2) {
									try {
										
										if(node.getChildNodes().item(0) != null && node.getChildNodes().item(1) != null) {
											infoMessage.put("email", node.getChildNodes().item(0).getAttributes().item(0).getNodeValue());
											infoMessage.put("filename", node.getChildNodes().item(1).getAttributes().item(0).getNodeValue());
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							
							return infoMessage;
						}
					});
				}
			}

			// The stream listener shares the same map, so it sees the cookie, origin and
			// chaveArquivo set above.
			final SanPDFViewer.BuildPdfInputStreamListener pdfStreamListener = new BuildPdfInputStreamListenerImpl(appletParams);
			applet.setBuildPdfInputStreamListener(pdfStreamListener);
			// init runs last, after the email sender and stream listener are attached.
			applet.init();
		}
	}

	/**
	 * Keeps the HTTP client and stream between getInputStream and afterLoadStream. Each
	 * getInputStream call replaces both fields.
	 */
	public static class BuildPdfInputStreamListenerImpl implements SanPDFViewer.BuildPdfInputStreamListener {

		private CloseableHttpClient hc;
		private InputStream in;
		private Map<String, String> appletParams;

		public BuildPdfInputStreamListenerImpl(Map<String, String> appletParams) {
			this.appletParams = appletParams;
			this.hc = null;
			this.in = null;
		}

		@Override
		public InputStream getInputStream() throws Exception {
			String urlStr = null;
			String chaveArquivo = appletParams.get("chaveArquivo");
			// With a file key, the URL is origin +
			// "/mge/visualizadorArquivos.mge?sanPdfViewer=S&protegido=S&chaveArquivo=" + key.
			// Otherwise the map's "pdfUrl" entry is used.
			if (chaveArquivo != null) {
				urlStr = appletParams.get("origin") + "/mge/visualizadorArquivos.mge?sanPdfViewer=S&protegido=S&chaveArquivo=" + chaveArquivo;
			} else {
				urlStr = appletParams.get("pdfUrl");
			}

			URL u = new URL(urlStr);

			HttpClientBuilder httpClientBuilder = null;
			if ("https".equalsIgnoreCase(u.getProtocol())) {
				SSLContext sc = SSLContext.getInstance("TLS");
				// Null trust managers make SSLContext fall back to the JDK default trust store.
				sc.init(null, (TrustManager[]) null, new SecureRandom());
				httpClientBuilder = HttpClients.custom().setSslcontext(sc);
			} else {
				httpClientBuilder = HttpClientBuilder.create();
			}

			String cookieStr = appletParams.get("cookie"); 
			if (cookieStr != null) {
				// Eleven is the length of the "JSESSIONID=" prefix written by
				// processMethodRequest, so "JSESSIONID=abc" leaves "abc". The cookie is bound to
				// the URL's host and to path "/".
				cookieStr = cookieStr.substring(11);
				CookieStore cookieStore = new BasicCookieStore();
				BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", cookieStr);
				cookie.setDomain(u.getHost());
				cookie.setPath("/"); 
				cookieStore.addCookie(cookie); 
				httpClientBuilder.setDefaultCookieStore(cookieStore);
			}

			hc = httpClientBuilder.build();
			HttpPost httpPost = new HttpPost(urlStr);

			HttpResponse httpResp = hc.execute(httpPost);

			in = httpResp.getEntity().getContent();

			// Jasper content is gunzipped first, then filtered, so the filter sees decompressed
			// bytes.
			if("S".equals(appletParams.get("contentTypeJasper"))) {
				in = new GZIPInputStream(in);
				in = new FilteredBytesInputStream(in);
			}
			return in;
		}
		
		/**
		 * Errors while closing are ignored, and a field that is still null is skipped.
		 */
		public void afterLoadStream() throws IOException {
			if(in != null) {
				try {
					in.close();
				} catch (Exception e ) {		
				}
			}
			if(hc != null) {
				try {
					hc.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static class X509TrustManagerImpl implements X509TrustManager {

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(javax.security.cert.X509Certificate[] certs, String authType) {
		}

		public void checkServerTrusted(javax.security.cert.X509Certificate[] certs, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {

		}
	}

	/**
	 * Only read() is overridden. InputStream's default bulk reads call read() for each byte, so
	 * they are filtered too.
	 */
	public static class FilteredBytesInputStream extends java.io.InputStream {

		private InputStream delegate;

		public FilteredBytesInputStream(InputStream delegate) {
			this.delegate = delegate;
		}

		@Override
		public int read() throws IOException {
			int b = delegate.read();

			// Bytes 0 to 31 other than newline, carriage return and tab become a space, e.g. form
			// feed 12 becomes 32. End of stream (-1) passes through unchanged.
			if (b <= 31 && b >= 0) { // entre valores 0 e 31 são caracteres especiais e invisiveis
				if (b != (int) '\n' && b != (int) '\r' && b != (int) '\t') {
					b = (int) ' ';
				}
			}
			// Substitui também o caractere 29
			if (b == 29) {
				b = (int) ' ';
			}

			return b;
		}

		@Override
		public void close() throws IOException {
			// Closing also closes the GZIP stream and HTTP content beneath it.
			delegate.close();
		}

	} // FIM Classe FilteredBytesInputStream

}
