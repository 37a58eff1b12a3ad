package br.com.meldaria.dwf.flexlaucher;

import java.math.BigDecimal;

import org.jdom.Element;

/**
 * Permite ampliar a captura do objeto de configuração de acordo com uma regra de negócio.
 */
public interface ConfigLoader
{
	/**
	 * Takes a user id and a key. ConfigLoaderAdatpter returns null for every call.
	 */
	public Element loadConfig(BigDecimal userId, String key);
}
