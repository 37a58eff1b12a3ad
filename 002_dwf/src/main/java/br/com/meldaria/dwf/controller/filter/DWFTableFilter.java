package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.TableFilter;

import java.util.Iterator;
import java.util.Map;

/** Aceita apenas as linhas cujas propriedades coincidem com os valores informados no painel de filtro */
public class DWFTableFilter implements TableFilter {

	private Map camposPanelFilter;

	public DWFTableFilter(Map camposPanelFilter) {
		this.camposPanelFilter = camposPanelFilter;
	}

	public Map getCamposPanelFilter() {
		return camposPanelFilter;
	}

	/**
	 * Every non-null filter value must equal the row property with the same name; with an empty
	 * map, or with all values null, every row is accepted. The row must be a DynamicVO.
	 */
	public boolean isRowAcepted(Object row) {

		DynamicVO vo = (DynamicVO) row;

		Iterator ite = camposPanelFilter.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();

			if (entry.getValue() == null) {// ignora o campo, pois não está filtrando por ele
				continue;
			}

			if (!entry.getValue().equals(vo.getProperty((String) entry.getKey()))) {// valor do filtro difere do valor da entidade
				return false;
			}
		}

		return true;
	}
}
