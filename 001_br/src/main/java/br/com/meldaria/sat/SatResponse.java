/*
 * Mutable result holder whose status starts at 1.
 */
package br.com.meldaria.sat;

import com.google.gson.JsonObject;

public class SatResponse {
	public int status = 1;
	public String errorMessage;
	public String retorno;
	public JsonObject jsonObject;

}
