/*
 * Builds the Gson objects sent for GET_PESO: a weight reading, or an error that carries peso "-1".
 */
package br.com.meldaria.balancas.integracao;

import com.google.gson.JsonObject;

public class ParseJson {

	public JsonObject pesoToJson(String peso) {
		try {
			// Null or empty input becomes "0", so pesoToJson("") gives
			// {"comando":"GET_PESO","peso":"0"}.
			if (peso == null || peso.equals("")) {
				peso = "0";
			}
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("comando", "GET_PESO");
			jsonObj.addProperty("peso", peso);
			
			return jsonObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public JsonObject erroToJson(String erro) {
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("comando", "GET_PESO");
		jsonObj.addProperty("peso", "-1");
		jsonObj.addProperty("erro", erro);
		
		return jsonObj;
	}
}
