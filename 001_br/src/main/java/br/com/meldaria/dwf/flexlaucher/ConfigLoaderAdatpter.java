/*
 * No-op implementation of ConfigLoader: loadConfig always returns null and addParameter discards
 * its key and value.
 */
package br.com.meldaria.dwf.flexlaucher;

import java.math.BigDecimal;

import org.jdom.Element;

public class ConfigLoaderAdatpter implements ConfigLoader {
	@Override
	public Element loadConfig(BigDecimal codusu, String descApp) {
		// Callers must handle a null result, since no configuration element is ever built here.
		return null;
	}

	@Override
	public void addParameter(String key, Object value) {
		
	}
}
