/*
 * Prints the firstname and lastname request parameters to standard output and writes nothing to
 * the response itself.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class WebConnConfigListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap) throws Exception {

        System.out.println(httpRequest.getParameter("firstname"));
        System.out.println(httpRequest.getParameter("lastname"));
    }

}
