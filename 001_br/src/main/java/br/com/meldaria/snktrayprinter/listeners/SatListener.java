/*
 * Serves SAT and MFE equipment requests on Windows: the Base64 "params" request parameter is
 * decoded into JSON. A "notas" array whose first entry carries comando enviarDadosVenda goes to
 * SatUtils.processaDadosVendas, and any payload without "notas" goes whole to
 * SatMessageHandler.processaMensagem. Both paths fill one SatResponse, which is then written back
 * as UTF-8 JSON whether processing succeeded or failed.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.meldaria.sat.SatMessageHandler;
import br.com.meldaria.sat.SatResponse;
import br.com.meldaria.sat.SatUtils;
import br.com.dorriro.server.HttpListener;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;

import java.util.concurrent.locks.ReentrantLock;

public class SatListener implements HttpListener {
	private static final ReentrantLock lock = new ReentrantLock();
	
	@Override
	public void processRequest(RequestWrapper httpRequest,ResponseWrapper response) throws Exception {
		SatResponse resp = new SatResponse();
		SatMessageHandler messageHandler = new SatMessageHandler();
		try {
			// On any other OS the exception below is thrown before the CORS headers and content
			// type are set, so the error JSON goes out without them.
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				response.addHeader("Access-Control-Allow-Origin", "*");
		        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Content-Length");
		        response.setContentType("text/plain;charset=utf-8");
		        
		        byte[] msg =  Base64Impl.decode(httpRequest.getParameter("params"));
		        
		        String params = new String(msg);
		        JsonParser jsonParser = new JsonParser();
		        JsonElement paramsObject = jsonParser.parse(params);
		        
		        if (paramsObject.getAsJsonObject().get("notas") != null) {
		            JsonArray objectArray = paramsObject.getAsJsonObject().get("notas").getAsJsonArray();
		            // toString yields the JSON text with its quotes, hence the quoted literal. A
		            // "notas" array with another command leaves resp at its defaults, and an empty
		            // array makes get(0) throw into the catch below.
		            if (objectArray.get(0) != null && objectArray.get(0).getAsJsonObject().get("comando") != null && objectArray.get(0).getAsJsonObject().get("comando").toString().equals("\"enviarDadosVenda\"")) {
		                SatUtils.processaDadosVendas(objectArray, resp, messageHandler);
		            }
		        } else {
		            resp.retorno = messageHandler.processaMensagem(params);
		        }
			} else {
				throw new Exception("Os equipamentos SAT e MFE s\u00E3o utilizados apenas no sistema operacional Windows.");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			resp.status = 0;
			resp.errorMessage = t.getMessage();
			
			// Guarantees a non-empty errorMessage, e.g. for a NullPointerException thrown with no
			// message.
			if(resp.errorMessage == null || resp.errorMessage.isEmpty()) {
				resp.errorMessage = "Sem mensagem de erro";
			}
			
		}
        
        Gson gson = new Gson();

        response.getOutputStream().write(gson.toJson(resp).getBytes("UTF-8"));
        response.flushBytes();
	}
}
