/*
 * No-op ConfigLoader: loadConfig ignores both arguments and always returns null.
 */
package br.com.meldaria.dwf.flexlaucher;

import java.math.BigDecimal;

import org.jdom.Element;

public class ConfigLoaderAdatpter implements ConfigLoader
{

	@Override
	public Element loadConfig(BigDecimal userId, String key)
	{
		return null;
	}

}
