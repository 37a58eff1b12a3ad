/*
 * Callback contract for serving one request through the wrapped request and response.
 */
package br.com.dorriro.server;

public interface HttpListener {

	void processRequest(RequestWrapper request, ResponseWrapper response) throws Exception;

}
