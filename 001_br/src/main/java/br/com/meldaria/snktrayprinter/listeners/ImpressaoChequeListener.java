/*
 * Prints a cheque and its copy from a "params" value shaped as session|chequeKey|copyKey, plus
 * optional Base64-encoded extra applet settings. The session becomes a JSESSIONID cookie and the
 * Origin header gets "/mgefin/" appended; both go into the map handed to
 * ImpressaoChequeApplet.imprimirCheque. A missing params value, or one that does not split into
 * exactly three parts, throws an exception.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.mge.financeiro.applet.ImpressaoChequeApplet;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.meldaria.util.Base64Impl;

import java.util.HashMap;
import java.util.Map;

public class ImpressaoChequeListener extends AbstractHttpListener {

	@Override
	public void processMethodRequest(RequestWrapper httpRequest, 
			ResponseWrapper response,
			Map<String, String> paramsMap) throws Exception {
		
		String chaveCheque = null;
		String chaveCopia = null;
		String jsessionId = null;
		String params = httpRequest.getParameter("params");
		String appletParameters = httpRequest.getParameter("appletParameters");
		if(params != null) {
			// Splits on a literal pipe: "ABC|10|11" gives session ABC, cheque key 10 and copy key
			// 11. Java drops trailing empty parts, so "ABC|10|" yields two parts and fails the
			// check below.
			String[] paramsList = params.split("\\|");
			if(paramsList.length == 3) {
				jsessionId = paramsList[0];
				chaveCheque = paramsList[1];
				chaveCopia = paramsList[2];
				log.info("Parâmetros para impressão adquiridos com sucesso.");
			} else {
				throw new Exception("Os parâmetros de impressão recebidos são inválidos");
			}
			String origin = httpRequest.getHeader("Origin") + "/mgefin/";
			Map<String, String> appletParams = new HashMap<String, String>();
			appletParams.put("cookie", "JSESSIONID=" + jsessionId);
			appletParams.put("origin", origin);
			if (appletParameters != null) {
				// The decoded UTF-8 text holds pairs split by "__;__", with key and value split by
				// "__=__". For example "a__=__1__;__b__=__2" adds a=1 and b=2. The limit of 2
				// keeps any later "__=__" inside the value, and entries without the separator are
				// skipped. Because these puts come last, they can replace cookie and origin.
				appletParameters = new String(Base64Impl.decode(appletParameters), "UTF-8");
				paramsList = appletParameters.split("__;__");
				for( String paramValues : paramsList ) {
					String[] parameter = paramValues.split("__=__", 2);
					if (parameter.length == 2) {
						appletParams.put(parameter[0], parameter[1]);
					}
				}
			}
			ImpressaoChequeApplet impressaoChequeApplet= new ImpressaoChequeApplet(appletParams);		
			impressaoChequeApplet.imprimirCheque(chaveCheque, chaveCopia);
			log.info("Servidor realizando impressão.");
		} else {
			throw new Exception("Os parâmetros de impressão não foram recebidos pela aplicação");
		}	
	}

}
