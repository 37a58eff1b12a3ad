/*
 * Wraps an HttpCore request so it can be read through a servlet-style interface. The constructor
 * takes the method, URI and query string from the request line once. Later lookups read from two
 * maps that callers fill: form values added through addParameter, and uploaded files added through
 * addFileItem. Parameter lookups fall back to the HttpCore request's HttpParams. The session must
 * be injected with setSession before getSession is called, or getSession throws.
 */
package br.com.meldaria.http;

import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.Header;
import org.apache.http.params.HttpParams;

public class HttpRequest extends HttpServletRequestAdapter {
	
	/**
	 * Yields the name of each header in array order, so a name that appears in two headers is
	 * returned twice.
	 */
	public static class EnumHeaders implements Enumeration<String> {
		private Header[] headers;
		private int pos, size;

		private EnumHeaders(Header[] headers) {
			// Rejecting null here lets size come straight from the array's length.
			if (headers == null) {
				throw new RuntimeException("Headers null");
			}
			
			this.headers = headers;
			pos = 0;
			this.size = headers.length;
		}

		public boolean hasMoreElements() {
			// pos reaches size after the last element, so an empty array reports no elements at
			// once.
			if (pos == size) {
				return false;
			}
			return true;
		}

		public String nextElement() {
			return headers[pos++].getName();
		}
	}

	/**
	 * Names mapped to values that callers added. These take precedence over the HttpCore params.
	 */
	private Map params;
	private HttpParams httpParams;
	private org.apache.http.HttpRequest httpRequest;
	/**
	 * Keyed by form field name, so a second item for the same field replaces the first.
	 */
	private Map fileItens;
	private HttpSession session;
	private ServletInputStream inputStream;
	private String method;
	private String queryString;
	private String uriRequest;	

	/**
	 * The method is upper-cased, so "get" reads back as "GET". The query string leaves out the
	 * '?': "/a?x=1" gives "x=1", and a URI without '?' gives "".
	 */
	public HttpRequest(org.apache.http.HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
		httpParams = httpRequest.getParams();
		params = new HashMap();
		fileItens = new HashMap();
		method = httpRequest.getRequestLine().getMethod().toUpperCase();
		uriRequest = httpRequest.getRequestLine().getUri();
		queryString = "";
		
		if (uriRequest != null) {
			int pos = uriRequest.indexOf('?');
			if (pos >= 0) {
				queryString = uriRequest.substring(pos + 1);
			}
		}
	}
	
	public String getRequestURI() {
		return uriRequest;
	}
	
	public String getParameter(String paramName) {
		// A local value wins, and HttpParams is consulted only when the name is absent. For
		// example, after addParameter("x", "1") this returns "1" whatever the protocol params
		// hold.
		String param = (String)params.get(paramName);
		if (param == null) {
			param = (String)httpParams.getParameter(paramName);
		}
		return param;
	}

	public FileItem getFileItem(String fieldName) {
		return (FileItem) fileItens.get(fieldName);
	}

	public void addFileItem(FileItem fileItem) {
		fileItens.put(fileItem.getFieldName(), fileItem);
	}
	
	public org.apache.http.HttpRequest getHttpRequest() {
		return httpRequest;
	}
	
	public void addParameter(String name, String value) {
		params.put(name, value);
	}
	
	public HttpSession getSession() {
		// No session exists until setSession injects one.
		if (session == null) {
			throw new IllegalStateException("Sessão não inicializada");
		}
		
		return session;
	}
	
	public void setSession(HttpSession session) {
		this.session = session;
	}
	
	public ServletInputStream getInputStream() {
		return inputStream;
	}
	
	public void setInputStream(InputStream inputStream) {
		// Each call replaces any earlier stream with a new wrapper around the given one.
		this.inputStream = new ServletInputStreamImpl(inputStream);
	}
	
	public Collection getFiles() {
		return fileItens.values();
	}
	
	public String getHeader(String header) {
		// Only the first header with that name counts: with two Accept headers, the first value is
		// returned.
		Header[] headers = httpRequest.getHeaders(header);
		if (headers == null || headers.length == 0) {
			return null;
		}
		return headers[0].getValue();
	}
	
	public int getContentLength() {
		// A missing header gives 0, and a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		String content = getHeader("Content-Length");
		if (content != null) {
			return Integer.parseInt(content);
		}
		else {
			return 0;
		}
	}
	
	public Enumeration getHeaderNames() {
		// A fresh enumeration over all headers is built on each call.
		return new EnumHeaders(httpRequest.getAllHeaders());
	}
	
	public String getMethod() {
		return method;
	}
	
	public String getQueryString() {
		return queryString;
	}

}
