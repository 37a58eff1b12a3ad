package br.com.dorriro.fileupload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Implementação da interface RequestContext
 * para ser usado com HttpEntity
 */
public class RequestContextImpl implements RequestContext {

	private HttpEntity httpEntity;
	
	public RequestContextImpl(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}

	public String getCharacterEncoding() {
		Header h = httpEntity.getContentEncoding();
		if (h != null) {
			return httpEntity.getContentEncoding().getValue();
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
