/*
 * Parses a "name:value;name:value" string into a map of trimmed names to trimmed values, which
 * getProperty reads back by name.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Style-like properties read from a "name:value;name:value" string.
 */
public class Properties {

	protected Map props = new HashMap();

	public Properties(String properties) {
		String[] pares = properties.split(";");
		for (int i = 0; i < pares.length; i++) {
			int sep = pares[i].indexOf(':');
			// A pair with no colon, or with an empty name, is skipped. Only the first colon
			// splits, so "a: b:c ;x" gives a → "b:c" and drops x.
			if (sep > 0) {
				props.put(pares[i].substring(0, sep).trim(), pares[i].substring(sep + 1).trim());
			}
		}
	}

	public String getProperty(String name) {
		return (String) props.get(name);
	}
}
