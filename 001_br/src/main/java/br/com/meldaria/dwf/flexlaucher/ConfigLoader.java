/*
 * Contract for getting a JDOM configuration element for a given codusu and descApp, plus a way to
 * attach keyed parameters.
 */
package br.com.meldaria.dwf.flexlaucher;

import java.math.BigDecimal;

import org.jdom.Element;

public interface ConfigLoader {
	public Element loadConfig(BigDecimal codusu, String descApp); 
	
	public void addParameter(String key, Object value); 
	
	
}
