/*
 * Reports local app status as plain text. With webcn=true it sends only the embedded web
 * connection flag ("true" or "false"); otherwise it sends a summary with that flag when true, the
 * version and the uptime.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.snktrayprinter.WebConnectionMain;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import java.util.Map;

public class WebConnInfoListener extends AbstractHttpListener{

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, ResponseWrapper response, Map<String, String> paramsMap) throws Exception {
		String webcn = httpRequest.getParameter("webcn");

		StringBuffer buffer = new StringBuffer();

		if ("true".equals(webcn)) {
			buffer.append(""+SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado());
		} else {
			buffer.append("dados do sistema: ");

			// The flag is listed only when true; when false the summary goes straight to the
			// version, e.g. "dados do sistema:  versao: ...".
			if (SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado()) {
				buffer.append("webConnectionEmbarcado: "+SnkLocalAppConfig.getInstance().getWebConnectionEmbarcado());
			}
			buffer.append(" versao: "+SnkLocalAppConfig.getInstance().getVersao());
			buffer.append(" uptime: "+WebConnectionMain.getUptimeAsString());
		}
		superSendResponse = false;
        
        System.out.println(buffer.toString());
        response.getOutputStream().write(buffer.toString().getBytes());
        response.flushBytes();
	}

}
