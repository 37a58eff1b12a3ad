/*
 * Replies with the default printer's name as plain text, or with an empty body when the config
 * says to ignore it or no name is returned.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.impressao.CentralNotaAppletImpressao;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class DefaultPrinterListener extends AbstractHttpListener {


	@Override
	public void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
					throws Exception {

		String defaultPrinter = null;
		defaultPrinter = SnkLocalAppConfig.getInstance().getIgnoreDefaultPrinter() ?
				null :
					new CentralNotaAppletImpressao().getPrintDefault();

		// Cleared before writing, so processRequest does not append its own "response" body.
		superSendResponse = false;
		// sem impressora padrao, responde vazio
		if(defaultPrinter == null)
			defaultPrinter = "";
		response.getOutputStream().write(defaultPrinter.getBytes());
		response.flushBytes();
	}


}
