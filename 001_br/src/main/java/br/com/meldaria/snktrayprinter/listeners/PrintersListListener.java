/*
 * Answers with the local printer list. The UTF-8 bytes of getLocalPrinters() are written straight
 * to the response and flushed. superSendResponse is cleared first, so the base class sends nothing
 * over it.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.impressao.CentralNotaAppletImpressao;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class PrintersListListener extends AbstractHttpListener{

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception {
			String printersList = CentralNotaAppletImpressao.getLocalPrinters();
		superSendResponse = false;
		response.getOutputStream().write(printersList.getBytes("UTF8"));
		response.flushBytes();
	}

}
