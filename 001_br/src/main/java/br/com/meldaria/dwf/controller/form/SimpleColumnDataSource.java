/*
 * Reads grid cell values from row objects, where each column name is looked up as a property of a
 * DynamicVO.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.ColumnDataSource;

/**
 * Definição de ColumnDataSource padrão, para DynamicVOs.
 * 
 * 
 */
public class SimpleColumnDataSource implements ColumnDataSource {
	public Object getColumnValue(Object rowObject, String columnName) throws Exception {
		// Any other row type is rejected, and the message names the column.
		if (!(rowObject instanceof DynamicVO))
			throw new IllegalArgumentException("Objeto de linha não é um DynamicVO: " + columnName);

		return ((DynamicVO) rowObject).getProperty(columnName);
	}

}
