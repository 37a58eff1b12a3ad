/*
 * Sends a service request to the server over HTTP and returns the parsed XML reply. The
 * constructor fixes the base URL and the session cookie. The map overload turns name/value pairs
 * into an XML body and passes it to the string overload. That overload wraps the body in a
 * serviceRequest envelope, POSTs it to host/module/service.sbr and parses the reply into a
 * Document. Each call opens and closes its own connection.
 */
package br.com.meldaria.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Chama um serviço do servidor (service.sbr) na sessão informada: envia o serviceRequest com o corpo XML e
 * devolve o documento da resposta (serviceResponse).
 */
public class SWServiceInvoker {

	private final String host;
	private final String jsessionId;

	public SWServiceInvoker(String host, String jsessionId) {
		this.host = host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host;
		this.jsessionId = jsessionId;
	}

	public Document call(String serviceName, String module, String xmlBody) throws Exception {
		// Only the query parameter is URL-encoded; module goes into the path unchanged.
		String servico = URLEncoder.encode(serviceName, "UTF-8");
		URL url = new URL(host + "/" + module + "/service.sbr?serviceName=" + servico);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The session travels only as the JSESSIONID cookie, and no login happens here.
			conn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionId);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			String request = "<serviceRequest serviceName=\"" + serviceName + "\"><requestBody>" + xmlBody
					+ "</requestBody></serviceRequest>";
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, including other 2xx codes, is thrown as an exception
			// before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Erro HTTP " + conn.getResponseCode() + " ao chamar o serviço " + serviceName);
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser rejects any response that contains a DOCTYPE declaration instead of
			// processing it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			try (InputStream in = conn.getInputStream()) {
				return dbf.newDocumentBuilder().parse(in);
			}
		} finally {
			// Runs on both the success and the exception paths, so every call releases its
			// connection.
			conn.disconnect();
		}
	}

	/**
	 * Cada par vira um elemento do corpo: &lt;nome&gt;&lt;![CDATA[valor]]&gt;&lt;/nome&gt;.
	 */
	public Document call(String serviceName, String module, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Keys become element names as given, and values go inside CDATA in the map's
			// iteration order; for example {"codigo":"10"} yields <codigo><![CDATA[10]]></codigo>.
			body.append('<').append(param.getKey()).append("><![CDATA[").append(param.getValue()).append("]]></")
					.append(param.getKey()).append('>');
		}
		return call(serviceName, module, body.toString());
	}
}
