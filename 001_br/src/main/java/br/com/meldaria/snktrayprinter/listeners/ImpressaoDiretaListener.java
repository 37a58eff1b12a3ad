/*
 * Sends documents straight to the printer. The "params" value is split by pipes into session id,
 * logged user code, document list and an optional fourth session flag, and these are passed to
 * CentralNotaAppletImpressao.impressaoDireta. A missing params value throws an exception.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.impressao.CentralNotaAppletImpressao;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class ImpressaoDiretaListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, 
			ResponseWrapper response,
			Map<String, String> paramsMap) throws Exception {
		
		String documentosImpressao = null;
		String strCodUsuLogado = null;
		String jsessionId = null;
		String usaSessao = null;
		String params = httpRequest.getParameter("params");
		
		if(params != null) {
			String[] paramsList = params.split("\\|");
			// Three parts means no session flag, and four parts adds one. Any other count leaves
			// every field null and still goes on to print with nulls.
			if(paramsList.length == 3) {
				jsessionId = paramsList[0];
				strCodUsuLogado = paramsList[1];
				documentosImpressao = paramsList[2];
				log.info("Parâmetros para impressão adquiridos com sucesso.");
			} else if (paramsList.length == 4){
				jsessionId = paramsList[0];
				strCodUsuLogado = paramsList[1];
				documentosImpressao = paramsList[2];
				usaSessao = paramsList[3];
				log.info("Parâmetros para impressão adquiridos com sucesso.");
			}
			String origin = httpRequest.getHeader("Origin");
			CentralNotaAppletImpressao centralNotaAppletImpressao = new CentralNotaAppletImpressao(jsessionId, origin);
			// The three-argument overload is used only when a fourth part was supplied.
			if(usaSessao == null)
				centralNotaAppletImpressao.impressaoDireta(documentosImpressao, strCodUsuLogado);
			else
				centralNotaAppletImpressao.impressaoDireta(documentosImpressao,strCodUsuLogado,usaSessao);
			log.info("Servidor realizando impressão.");
		} else {
			throw new Exception("Os parâmetros de impressão não foram recebidos pela aplicação");
		}	
	}

}
