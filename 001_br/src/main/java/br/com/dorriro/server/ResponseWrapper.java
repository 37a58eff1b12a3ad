/*
 * Collects a response body in memory and hands it to the HttpCore response. The write methods and
 * getOutputStream fill one byte buffer, and flushBytes wraps that buffer in an entity carrying the
 * stored content type. setEntity sets an entity directly and refuses once bytes are buffered, so
 * the two ways don't mix. Status and headers go straight to the underlying response.
 */
package br.com.dorriro.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHeader;

public class ResponseWrapper {
	
	private ByteArrayOutputStream byteOutputStream;
	private HttpResponse httpResponse;
	private String contentType;
	
	public ResponseWrapper(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
		this.byteOutputStream = new ByteArrayOutputStream();
	}
	
	public void write(String s) throws IOException {
		// Encodes with the platform default charset.
		byteOutputStream.write(s.getBytes());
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
		if(byteOutputStream.size() > 0) {
			throw new IllegalStateException("Existem bytes no buffer de gravação.");
		}
		
		httpResponse.setEntity(httpEntity);
	}
	
	public void flushBytes() {
		// With an empty buffer nothing is set, and any entity already on the response stays.
		if(byteOutputStream.size() > 0) {
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(final OutputStream outstream) throws IOException {
                    // The buffer is copied when the entity is sent, not when flushBytes runs, so
                    // bytes written between flushBytes and sending are included.
                    outstream.write(byteOutputStream.toByteArray());
                    outstream.flush();
                }
            });
			
			body.setContentType(contentType);
			httpResponse.setEntity(body);
		}
	}
	
	public void setHeader(Header header) {
		// setHeader replaces headers of the same name, while addHeader below appends another one.
		httpResponse.setHeader(header);
	}
	
	public void setHeader(String name,String value) {
		httpResponse.setHeader(new BasicHeader(name,value));
	}
	
	public void addHeader(String name,String value) {
		httpResponse.addHeader(new BasicHeader(name,value));
	}
	
	public OutputStream getOutputStream() {
		return byteOutputStream;
	}

}
