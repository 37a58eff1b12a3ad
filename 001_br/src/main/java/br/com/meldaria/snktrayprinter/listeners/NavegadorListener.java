/*
 * Runs a registered HTTP listener in-process, with no network. It builds a synthetic GET request
 * for "/" + method, with an optional body and a "params" parameter. The listener class is looked
 * up in a static table and instantiated by reflection, then run against a fresh 200 response. The
 * response body is returned as a string. An unknown method throws IllegalArgumentException and a
 * class that cannot be loaded throws IllegalStateException. Any exception during processing is
 * printed and null is returned.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.dorriro.server.HttpListener;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.message.BasicStatusLine;

public class NavegadorListener {

	/**
	 * Keys include the leading dot, and values are class names. A new listener is created with its
	 * no-argument constructor on every call.
	 */
	private static Map<String, String> methods = new HashMap<>();
	
	static {
		methods.put(".pdfViewer", PdfViewerListener.class.getName());
	}
	
	/**
	 * Only the static processMethod is used, so no instances are created.
	 */
	private NavegadorListener() {	
	}
	
	public static String processMethod(String urlParams, String method, String data) {
		
		HttpRequest httpReq = new BasicHttpRequest(
				new BasicRequestLine("GET", "/" + method, new ProtocolVersion("http", 1, 1))); 
		
		RequestWrapper req = new RequestWrapper(httpReq);
		
		if(data != null) {
			// getBytes() and the new String below both use the platform default charset.
			req.setInputStream(new ByteArrayInputStream(data.getBytes()));
		}
		
		if(urlParams != null) {
			req.addParameter("params", urlParams);
		}
		
		BasicHttpResponse httpResp = new BasicHttpResponse(
				new BasicStatusLine(new ProtocolVersion("http", 1, 1), 200, null));
		
		ResponseWrapper resp = new ResponseWrapper(httpResp);
		
		// The lookup must match exactly: ".pdfViewer" is found, "pdfViewer" throws.
		String nomeClasse = methods.get(method);
		if(nomeClasse == null) {
			throw new IllegalArgumentException(
					"Serviço " + method + " não implementado no NavegadorListener");
		}
		
		HttpListener listener = null;
		try {
			listener = (HttpListener) Class.forName(nomeClasse).newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IllegalStateException(
					"Não foi possível carregar a o listener "
					+ nomeClasse + " para o método " + method);
		}
		
		try {
			listener.processRequest(req, resp);
			
			// If the listener set no entity, getContent fails with NullPointerException, which is
			// caught below, and null is returned.
			HttpEntity httpEntity = httpResp.getEntity();
			
			String strRet = null;
			try (InputStream input = httpEntity.getContent()) {
				long contentLength = httpEntity.getContentLength();
				// A positive declared length fills one buffer of that size. A length of 0 or -1
				// (unknown) falls back to reading the whole stream.
				if(contentLength > 0) {
					byte[] in = new byte[(int) contentLength];
					input.read(in);
					strRet = new String(in);
				} else {
					strRet = FileUtil.readStream(input);
				}
			}
			return strRet;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}
}
