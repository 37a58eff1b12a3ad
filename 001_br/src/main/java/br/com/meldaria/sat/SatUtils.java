package br.com.meldaria.sat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SatUtils {

	/**
	 * Each sale is processed on its own. A failure stores its message in place of the result and
	 * the loop continues. resp.retorno is always "confirmado".
	 */
	public static void processaDadosVendas(JsonArray arrayObject, SatResponse resp, SatMessageHandler messageHandler) {
		JsonObject json = new JsonObject();

		JsonArray results = new JsonArray();
		for (JsonElement j : arrayObject) {
			DadosVendasResponse dadosVendasResponse = new DadosVendasResponse();
			Gson gson = new Gson();
			// toString keeps JSON quoting, so a string value "123" is stored with its quotes. A
			// missing numNota throws here, outside the try, and ends the loop.
			String nunota = j.getAsJsonObject().get("numNota").toString();
			try {
				dadosVendasResponse.retornoDadosVendas = messageHandler.processaMensagem(j.toString());
				dadosVendasResponse.nunota = nunota;
				results.add(gson.toJsonTree(dadosVendasResponse));
			} catch (Throwable t) {
				dadosVendasResponse.retornoDadosVendas = t.getMessage();
				dadosVendasResponse.nunota = nunota;
				results.add(gson.toJsonTree(dadosVendasResponse));
			}
		}

		json.add("retornoDadosVendas", results);
		resp.retorno = "confirmado";
		resp.jsonObject = json;
	}

	public static class DadosVendasResponse {
		public String nunota;
		public String retornoDadosVendas;
	}
}
