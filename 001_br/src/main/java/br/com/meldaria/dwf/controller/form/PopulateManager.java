/*
 * Keeps a map from field id to type name and uses it to turn raw string values into typed objects
 * through ConvertUtil. Callers register types with addTypeCampo or setCampos, then pass the
 * submitted values to getCamposConvertidos.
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

public class PopulateManager implements Serializable {

	private AbstractDWFFilter filter;

	private Map campos;

	public PopulateManager(AbstractDWFFilter filter) {
		this.filter = filter;
		campos = new HashMap();
	}

	public void setCampos(Map campos) {
		this.campos = campos;
	}

	public Map getCampos() {
		return campos;
	}

	/**
	 * Returns a new map holding only the registered ids. Ids in dados that are not registered are
	 * ignored, and a registered id missing from dados is passed to the converter as null.
	 */
	public Map getCamposConvertidos(Map dados) {
		Map ret = new HashMap();
		Map.Entry entry;
		Object conv;
		for (Iterator iter = campos.entrySet().iterator(); iter.hasNext(); ) {
			entry = (Map.Entry) iter.next();
			DynamicLog.getLog().info("campo: "+entry.getKey() +" tipo: "+entry.getValue() +" v: "+dados.get( entry.getKey()));
			try {
				conv = ConvertUtil.convert( (String) entry.getValue(), (String) dados.get( entry.getKey() ) );
				ret.put( entry.getKey(), conv ); 
			} catch (ConverterException e) {
				System.out.println( e.getMessage() );
				// A failed conversion is printed and stored as null, so the result still has one
				// entry per registered id.
				ret.put( entry.getKey(), null );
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
	
	public String getTypeCampo( String id ){
		return (String) campos.get( id );
	}
	
	/**
	 * A repeated id replaces the earlier type.
	 */
	public void addTypeCampo( String id, String type ){
		campos.put(id, type);
	}

}
