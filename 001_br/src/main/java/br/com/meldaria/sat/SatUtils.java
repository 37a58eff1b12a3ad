/*
 * Runs each sale in a JSON array through processaMensagem in turn and collects one result per
 * element, paired with its numNota, into resp. A failure is caught per element and its message
 * stored instead, so later sales still run and resp.retorno is always confirmado.
 */
package br.com.meldaria.sat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SatUtils {

	public static void processaDadosVendas(JsonArray arrayObject, SatResponse resp, SatMessageHandler messageHandler) {
		JsonObject json = new JsonObject();

		JsonArray results = new JsonArray();
		// An element that is not a JSON object throws at getAsJsonObject, outside the try, and
		// stops the whole loop.
		for (JsonElement j : arrayObject) {
			DadosVendasResponse dadosVendasResponse = new DadosVendasResponse();
			Gson gson = new Gson();
			// A primitive numNota is stored without JSON quoting. A missing or null numNota
			// leaves nunota null and the sale is still processed.
			JsonElement numNota = j.getAsJsonObject().get("numNota");
			String nunota = numNota == null || numNota.isJsonNull() ? null
					: (numNota.isJsonPrimitive() ? numNota.getAsString() : numNota.toString());
			try {
				dadosVendasResponse.retornoDadosVendas = messageHandler.processaMensagem(j.toString());
				dadosVendasResponse.nunota = nunota;
				// Gson omits null fields by default, so a null nunota or message is left out of
				// that element.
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
