/*
 * Sends one request to a fiscal device service over HTTP and maps the JSON reply onto SatResponse.
 * The JSON parameters are Base64-encoded, URL-encoded and sent as the params value of a GET to
 * port 9096 of the given host. The whole body is read and joined, then parsed with Gson.
 */
package br.com.meldaria.sat;

import com.google.gson.Gson;
import com.meldaria.util.Base64Impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class EquipFiscalClient {

	public static SatResponse requestEquipFiscalByHttpWebconnection(String paramsJson, String urlIP) throws IOException {

		try {
			
			String url = "";
			// Newlines from the Base64 output are removed so the parameter is one unbroken value;
			// getBytes uses the platform charset.
			String param = URLEncoder.encode(Base64Impl.encode(paramsJson.getBytes()).replace("\n", ""), "UTF-8");
			url = "http://" + urlIP + ":9096" + "/.sat?params=" + param;
			BufferedReader in = null;
			HttpURLConnection httpConnection = null;
			StringBuilder response = new StringBuilder();
			
			try {
				
				url = url.replaceAll(" ", "");
				httpConnection = (HttpURLConnection) new URL(url).openConnection();
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();
				in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));
				String line;
	
				// readLine drops line breaks, so the lines are joined with no separator.
				while ((line = in.readLine()) != null) {
					response.append(line);
				}
				
			} catch (ConnectException ce) {
				throw ce;
				
			} catch (Exception e) {
				throw e;
				
			} finally {
				
				// Runs on both success and failure, closing the reader and then releasing the
				// connection.
				if (in != null)
					in.close();
				
				if (httpConnection != null)
					httpConnection.disconnect();
			}
	
			Gson gson = new Gson();
			
			// A body that is not valid JSON makes Gson throw a runtime exception, which propagates
			// to the caller.
			return gson.fromJson(response.toString(), SatResponse.class);
	
		} catch (Exception e) {
			
			throw e;
			
		} 
	}

}
