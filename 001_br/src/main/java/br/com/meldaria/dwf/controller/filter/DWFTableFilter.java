/*
 * Accepts or rejects a DynamicVO row by comparing each filter-panel value with the row property
 * under the same key.
 */
package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableFilter;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class DWFTableFilter implements TableFilter {

	private Map camposPanelFilter;
	
	
	public DWFTableFilter(Map camposPanelFilter) {
		this.camposPanelFilter = camposPanelFilter;
	}

	
	public Map getCamposPanelFilter() {
		return camposPanelFilter;
	}


	@Override
	public boolean isRowAcepted(Object row) {
		DynamicVO vo = (DynamicVO) row;
		
		// An empty map accepts every row.
		Iterator ite  = this.camposPanelFilter.entrySet().iterator();
		
		// the row is accepted only if every non-null filter value matches its property
		while(ite.hasNext()){
			Entry entry = (Entry) ite.next();
			
			if(entry.getValue() != null){
				
				// Uses the filter value's equals, so types must agree: a BigDecimal 1 is not equal
				// to the String "1".
				if(!entry.getValue().equals(vo.getProperty((String)entry.getKey()))){
					return false;
				}
				
			}
		}
		
		return true;
	}

}
