/*
 * Supplies form field values straight from one DynamicVO record. Field names take no prefix, and
 * each value is read by property name, ignoring the field and key arguments.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;

public class VOPopulateDatasource implements PopulateDatasource {
	private DynamicVO dynamicVO;
	
	public VOPopulateDatasource(DynamicVO dynamicVO){
		this.dynamicVO = dynamicVO;
	}
	
	
	@Override
	public String getPrefixFieldName() {
		return "";
	}

	@Override
	public Object getProperty(String nomeProp, CampoTelaVO vo, String key) {
		return dynamicVO.getProperty(nomeProp);
	}

}
