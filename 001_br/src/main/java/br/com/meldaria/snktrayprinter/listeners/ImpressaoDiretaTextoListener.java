/*
 * Prints plain text directly. The "params" value holds session|text, and the text goes to
 * CentralNotaAppletImpressao.impressaoDiretaTexto using the request's Origin header. A missing
 * params value throws an exception.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.impressao.CentralNotaAppletImpressao;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class ImpressaoDiretaTextoListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, 
			ResponseWrapper response,
			Map<String, String> paramsMap) throws Exception {
		
		String jsessionId = null;
		String textPlain = null;
		String params = httpRequest.getParameter("params");
		
		if(params != null) {
			String[] paramsList = params.split("\\|");
			// Text containing a pipe splits into more than two parts, e.g. "S1|a|b" gives three;
			// then session and text both stay null but printing is still attempted.
			if(paramsList.length == 2) {
				jsessionId = paramsList[0];
				textPlain = paramsList[1];
				log.info("Parâmetros para impressão adquiridos com sucesso.");
			}
			
			String origin = httpRequest.getHeader("Origin");
			CentralNotaAppletImpressao centralNotaAppletImpressao = new CentralNotaAppletImpressao(jsessionId, origin);
			centralNotaAppletImpressao.impressaoDiretaTexto(textPlain);
			log.info("Servidor realizando impressão.");
		} else {
			throw new Exception("Os parâmetros de impressão não foram recebidos pela aplicação");
		}	
	}

}
