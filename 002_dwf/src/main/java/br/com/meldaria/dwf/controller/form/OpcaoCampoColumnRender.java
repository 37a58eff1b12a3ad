/*
 * Renders a column value as its option label. The constructor maps each OpcaoCampoVO value to its
 * label, and a later duplicate overwrites an earlier one. render looks up the value's toString and
 * returns "" for null, or the raw text when no label matches.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.mge.table.client.ColumnRenderer;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OpcaoCampoColumnRender implements ColumnRenderer {
	private Map opcoes = new HashMap();
	
	public OpcaoCampoColumnRender(Collection opcoesCampo) {
		
		Iterator ite = opcoesCampo.iterator();
		
		while (ite.hasNext()) {
			OpcaoCampoVO opVO = (OpcaoCampoVO) ite.next();
			
			opcoes.put(opVO.getValor(), opVO.getOpcao());	
		}		
	}

	public String render(Object dataObject) {
		if (dataObject == null)
			return "";
		String opc = (String) opcoes.get(dataObject.toString());
		
		return (opc != null ? opc : dataObject.toString());
	}
}
