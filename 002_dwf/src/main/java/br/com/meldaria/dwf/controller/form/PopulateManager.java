/*
 * Converts raw form values to typed values using a map from field id to type name, and holds an
 * AbstractDWFFilter alongside that map.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.converter.ConvertUtil;
import br.com.meldaria.dwf.controller.converter.ConverterException;
import br.com.meldaria.dwf.controller.filter.AbstractDWFFilter;
import br.com.meldaria.dwf.controller.util.DynamicLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PopulateManager  implements Serializable {
		
	private AbstractDWFFilter filter;
	/**
	 * Maps field id to type name. addTypeCampo adds to it and setCampos replaces it with the
	 * caller's map.
	 */
	private Map campos;
	
	public PopulateManager(AbstractDWFFilter filter) {
		this.filter = filter;
		this.campos = new HashMap();
	}
	
	public void setCampos(Map campos) {
		this.campos = campos;
	}
	
	public Map getCampos() {
		return campos;
	}
	
	/**
	 * Converts only the fields registered in campos and ignores extra keys in dados. Each value
	 * must be a String, or null for a missing key. A conversion failure prints the message and
	 * stores null, so the result has one entry for each registered field.
	 */
	public Map getCamposConvertidos(Map dados) {
		
		Map ret = new HashMap();
		
		Iterator iter = this.campos.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			DynamicLog.getLog().info("campo: " + entry.getKey() + " tipo: " + entry.getValue() + " v: " + dados.get(entry.getKey()));
			Object conv;
			
			try {
				conv = ConvertUtil.convert((String) entry.getValue(), (String) dados.get(entry.getKey()));
				ret.put(entry.getKey(), conv);
			} catch (ConverterException e) {
				System.out.println(e.getMessage());
				ret.put(entry.getKey(), null);
			}
		}
		
		return ret;
	}
	
	public void setFilter(AbstractDWFFilter filter) {
		this.filter = filter;
	}
	
	public AbstractDWFFilter getFilter() {
		return filter;
	}
	
	public String getTypeCampo(String id) {
		return (String) campos.get(id);
	}
	
	public void addTypeCampo(String id, String type) {
		campos.put(id, type);
	}
}
