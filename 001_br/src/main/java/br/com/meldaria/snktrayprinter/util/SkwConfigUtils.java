/*
 * Reads and saves a configuration entry through a remote service call. Each method fills an XML
 * template by plain text replacement, then sends it with SWServiceInvoker for the given host and
 * session. getConfig hands back the response body element, while saveConfig discards the response.
 */
package br.com.meldaria.snktrayprinter.util;

import br.com.meldaria.service.SWServiceInvoker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SkwConfigUtils {

	private static final String KEY_CFG_PLACEHOLDER = "{CHAVE_CGF}";

	private static final String KEY_ATTRIBUTES_PLACEHOLDER = "{ATTRIBUTES_CGF}";

	private static final String SERVICE_NAME_GET_CFG = "SystemUtilsSP.getConf";

	private static final String SERVICE_NAME_SAVE_CFG = "SystemUtilsSP.saveConf";

	private static final String TEMPLATE_GET_CFG = "<config chave=\"" + KEY_CFG_PLACEHOLDER + "\" tipo=\"T\"></config>";

	/**
	 * The attributes placeholder sits directly after tipo="T", so paramsCfg must begin with a
	 * space. For example, chave K with paramsCfg ` a="1"` yields `<config chave="K" tipo="T"
	 * a="1"></config>`.
	 */
	private static final String TEMPLATE_SAVE_CFG = "<config chave=\"" + KEY_CFG_PLACEHOLDER + "\" tipo=\"T\""
			+ KEY_ATTRIBUTES_PLACEHOLDER + "></config>";

	public static Element getConfig(String chave, String host, String jsessionID) throws Exception {

		String request = TEMPLATE_GET_CFG.replace(KEY_CFG_PLACEHOLDER, chave);

		Document response = new SWServiceInvoker(host, jsessionID).call(SERVICE_NAME_GET_CFG, "mge", request);

		NodeList responseList = response.getElementsByTagName("responseBody");

		// NodeList.item(0) returns null when the response has no responseBody element, so callers
		// get null in that case.
		return (Element) responseList.item(0);
	}

	public static void saveConfig(String chave, String paramsCfg, String host, String jsessionID) throws Exception {

        final String request = TEMPLATE_SAVE_CFG.replace(KEY_CFG_PLACEHOLDER, chave)
                .replace(KEY_ATTRIBUTES_PLACEHOLDER, paramsCfg);

        new SWServiceInvoker(host, jsessionID).call(SERVICE_NAME_SAVE_CFG, "mge", request);

	}

}
