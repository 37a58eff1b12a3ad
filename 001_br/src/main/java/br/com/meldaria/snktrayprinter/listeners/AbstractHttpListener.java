/*
 * Common request handling for the local HTTP listeners. processRequest ignores OPTIONS preflights
 * and echoes the Origin header for CORS. It decodes the params query value from Base64 into a JSON
 * string map and resolves the origin. It then hands off to the subclass's processMethodRequest
 * and, unless the subclass cleared superSendResponse, writes the fixed body "response". The
 * origin, payload and appletParams fields are state shared with subclasses and are not reset
 * between calls.
 */
package br.com.meldaria.snktrayprinter.listeners;

import br.com.dorriro.server.HttpListener;
import br.com.dorriro.server.RequestWrapper;
import br.com.dorriro.server.ResponseWrapper;
import br.com.dorriro.server.DorriRoServer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class AbstractHttpListener implements HttpListener {

	static final Logger log = Logger.getLogger(DorriRoServer.class);
	public static final String ORIGIN = "Origin";
	public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
	public static final String PRINT_PARAMS_ERROR = "Os parâmetros de impressão não foram recebidos pela aplicação";
	public static final String PRINT_PARAMS_SUCCESS = "Parâmetros para impressão adquiridos com sucesso.";
	public static final String PRINTING_DOCUMENT = "Servidor realizando impressão.";

	/**
	 * Filled by subclasses and read by the cube factory; never cleared here, so entries from an
	 * earlier call on the same instance remain.
	 */
	public Map<String, String> appletParams = new HashMap<String, String>();
	public String origin = null;
	public String payload = null;

	private String jsessionid = "";

	/**
	 * Subclasses that write their own body set this to false so the default body is skipped.
	 */
	protected boolean superSendResponse = true;


	@Override
	public void processRequest(RequestWrapper httpRequest, ResponseWrapper response) throws Exception{

		//when CORS request preflight is expected to use OPTIONS, it returns up
		if("OPTIONS".equals(httpRequest.getMethod()))
			return;
		try {

			origin = httpRequest.getHeader(ORIGIN);

			// The request's own origin is echoed back so the calling page can read the reply; any
			// exception here is printed and ignored.
			response.addHeader(ACCESS_CONTROL_ALLOW_ORIGIN, origin);
			response.addHeader(ACCESS_CONTROL_ALLOW_HEADERS, "Content-Type, Content-Length");

		} catch (Exception e) {
			e.printStackTrace();

		}

		String requestParams = httpRequest.getParameter("params");

		// When decoding yields null, paramsMap stays null and is passed as null to
		// processMethodRequest.
		byte[] decodedParams = Base64Impl.decode(requestParams);

		Map<String, String> paramsMap = null;

		if(decodedParams != null){
			// ISO-8859-1 maps each decoded byte to exactly one char.
			String params = new String(decodedParams, "ISO-8859-1");
			paramsMap = getParamsAsMap(params);
			// The header origin takes precedence; the params origin is only a fallback, and it is
			// removed from the map either way.
			if (StringUtils.isEmpty(origin))
				origin = paramsMap.get("origin");
			paramsMap.remove("origin");

		}
		appletParams.put("origin", origin);

		try {
			// Subclass exceptions are printed and swallowed, so the default body still goes out
			// when enabled.
			processMethodRequest(httpRequest, response, paramsMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(superSendResponse){
			response.getOutputStream().write("response".getBytes());
			response.flushBytes();

		}

	}


	public String getPayload(InputStream stream, boolean decodeData) throws Exception{

		return getPayload(stream, decodeData, false);
	}

	/**
	 * Reads the whole stream as text; with decodeData the text is Base64-decoded and the bytes are
	 * read as UTF-8 or ISO-8859-1. A null stream gives null.
	 */
	public String getPayload(InputStream stream, boolean decodeData, boolean utf8) throws Exception{

		String data = null;

		if (stream != null) {
			data = IOUtils.toString(stream);
			if(decodeData){
				if(utf8)
					data = new String(Base64Impl.decode(data), "UTF-8");
				else
					data = new String(Base64Impl.decode(data), "ISO-8859-1");
			}
		}

		return data;
	}


	/**
	 * Parses a JSON object with string values into a map, e.g. {"label":"X"} gives label mapped to
	 * X.
	 */
	private Map<String, String> getParamsAsMap(String params){


		Gson gson = new Gson();
		Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
		Map<String, String> map = gson.fromJson(params, stringStringMap);

		return map;

	}


	public abstract void processMethodRequest(RequestWrapper httpRequest,
			ResponseWrapper response, Map<String, String> paramsMap)
			throws Exception;




	/**
	 * @return the jsessionid
	 */
	public String getJsessionid() {
		return jsessionid;
	}
	/**
	 * @param jsessionid the jsessionid to set
	 */
	public void setJsessionid(String jsessionid) {
		this.jsessionid = jsessionid;
	}


}
