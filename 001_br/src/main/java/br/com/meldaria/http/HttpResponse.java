/*
 * Collects a response body in an in-memory buffer and sends status and headers straight to the
 * wrapped HttpCore response. The write methods and getOutputStream all append to one
 * ByteArrayOutputStream. flushBytes then wraps that buffer in an EntityTemplate that carries the
 * stored content type. setEntity is the other way to supply a body, and it refuses to run once
 * buffered bytes exist.
 */
package br.com.meldaria.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHeader;

public class HttpResponse {

	private ByteArrayOutputStream byteOutputStream;
	private org.apache.http.HttpResponse httpResponse;
	private String contentType;
	
	public HttpResponse(org.apache.http.HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
		byteOutputStream = new ByteArrayOutputStream();
	}
	
	public void write(String text) throws IOException {
		// getBytes() with no argument encodes with the platform default charset.
		byteOutputStream.write(text.getBytes());
	}
	
	public void write(byte[] bytes) throws IOException {
		byteOutputStream.write(bytes);
	}
	
	public void setStatusCode(int statusCode) throws IllegalStateException {
		httpResponse.setStatusCode(statusCode);
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setEntity(HttpEntity httpEntity) {
		// Buffered bytes and an explicit entity cannot be mixed.
		if (byteOutputStream.size() > 0) {
			throw new IllegalStateException("Existem bytes no buffer de gravação.");
		}
		
		httpResponse.setEntity(httpEntity);
	}
	
	public void flushBytes() {
		// An empty buffer leaves any entity set earlier through setEntity in place.
		if (byteOutputStream.size() > 0) {
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
				
				public void writeTo(OutputStream outstream) throws IOException {
					// The buffer is copied when the entity is written, not when flushBytes runs,
					// so bytes added in between are sent too.
					outstream.write(byteOutputStream.toByteArray());
					outstream.flush();
				}
			});
			// This is null if setContentType was never called.
			body.setContentType(contentType);
			httpResponse.setEntity(body);
		}
	}
	
	public void setHeader(Header header) {
		httpResponse.setHeader(header);
	}
	
	public void setHeader(String name, String value) {
		httpResponse.setHeader(new BasicHeader(name, value));
	}
	
	public void addHeader(String name, String value) {
		httpResponse.addHeader(new BasicHeader(name, value));
	}
	
	public OutputStream getOutputStream() {
		// This returns the buffer itself, so bytes written here count toward the check in
		// setEntity.
		return byteOutputStream;
	}
	
}
