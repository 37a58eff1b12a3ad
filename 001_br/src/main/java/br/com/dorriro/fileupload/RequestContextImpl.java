/*
 * Adapts an HttpCore HttpEntity to the commons-fileupload RequestContext interface, so multipart
 * parsing can read the content type, charset, length and body directly from the entity. Each
 * getter reads the wrapped entity on every call, and nothing is cached.
 */
package br.com.dorriro.fileupload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

/**
 * Implementação da interface RequestContext
 * para ser usado com HttpEntity
 */
public class RequestContextImpl implements RequestContext {

	private HttpEntity httpEntity;
	
	public RequestContextImpl(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}

	/**
	 * Takes the charset parameter from the first element of the Content-Type header, so
	 * "text/plain; charset=UTF-8" gives "UTF-8". It returns null when the header, the element or
	 * the parameter is absent.
	 */
	public String getCharacterEncoding() {
		Header h = httpEntity.getContentType();
		if (h != null) {
			HeaderElement[] elements = h.getElements();
			if (elements.length > 0) {
				NameValuePair charset = elements[0].getParameterByName("charset");
				if (charset != null) {
					return charset.getValue();
				}
			}
		}
		return null;
	}

	public int getContentLength() {
		return (int)httpEntity.getContentLength();
	}

	public String getContentType() {
		Header contentType = httpEntity.getContentType();
		if (contentType != null) {
			return contentType.getValue();
		}
		return "";
	}

	public InputStream getInputStream() throws IOException {
		return httpEntity.getContent();
	}

}
