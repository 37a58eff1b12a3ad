/*
 * Wraps a request so its body is read through an InputStreamDwr, which supports mark and reset.
 * getInputStream and getReader hand out that one stream, with the reader layered on top, so both
 * share one read position.
 */
package br.com.meldaria.dwf.controller.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequestDwr extends HttpServletRequestWrapper {

	private HttpServletRequest request;
	private ServletInputStream inputStream;
	private BufferedReader bufferedReader;

	public HttpRequestDwr(HttpServletRequest request) throws IOException {
		super(request);
		this.inputStream = new InputStreamDwr(request.getInputStream());
		String encoding = request.getCharacterEncoding();
		// Decodes with the request's declared charset, or with the platform default when none is
		// set.
		this.bufferedReader = new BufferedReader(encoding != null ? new InputStreamReader(this.inputStream, encoding) : new InputStreamReader(this.inputStream));

	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return this.inputStream;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return this.bufferedReader;
	}

}
