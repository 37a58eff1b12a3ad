/*
 * Runs local printing for a set of transactions. The "params" value is split into
 * session|transactionIds, and the print call takes its timeout, retry count and package-printing
 * flag from SnkLocalAppConfig. A missing params value throws an exception.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.core.applet.impressao.CentralNotaAppletImpressao;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class LocalPrinterListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception {
		String params = httpRequest.getParameter("params");
		String transactionIds = null;
		String jsessionId = null;
		if (params != null) {
			String[] paramsList = params.split("\\|");
			// Any part count other than two leaves the session and ids null.
			if(paramsList.length == 2) {
				jsessionId = paramsList[0];
				transactionIds = paramsList[1];
				log.info("Parâmetros para impressão adquiridos com sucesso.");
			}
			
			String origin = httpRequest.getHeader("Origin");
			CentralNotaAppletImpressao centralNotaAppletImpressao = new CentralNotaAppletImpressao(jsessionId, origin);
			try {
			// Timeout and retries are parsed as integers. Package printing is on only when the
			// setting equals "true", ignoring case.
			centralNotaAppletImpressao.doLocalPrinting(transactionIds, 
					Integer.valueOf(SnkLocalAppConfig.getInstance().getTimeOutPrint()), 
					Integer.valueOf(SnkLocalAppConfig.getInstance().getTentativasReimpressao()),
					"true".equalsIgnoreCase(SnkLocalAppConfig.getInstance().getImpressaoPacotes()));
			}catch(NumberFormatException e) {
				// Integer.valueOf throws NumberFormatException for a null or non-numeric setting,
				// e.g. "30s"; the single-argument overload then runs without these settings.
				centralNotaAppletImpressao.doLocalPrinting(transactionIds);
			}
			log.info("Servidor realizando impressão.");
		} else {
			throw new Exception("Os parâmetros de impressão não foram recebidos pela aplicação");
		}

	}

}
