/*
 * Reads a table cell by asking a DynamicVO row for the property named by the column; any other row
 * type throws IllegalArgumentException naming that column.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.ColumnDataSource;

public class SimpleColumnDataSource implements ColumnDataSource {
	public Object getColumnValue(Object rowObject, String columnName)
			throws Exception {
		if (rowObject instanceof DynamicVO) {
			DynamicVO row = (DynamicVO) rowObject;
			return row.getProperty(columnName);
		}
		throw new IllegalArgumentException(
				"Objeto de linha não é um DynamicVO: " + columnName);
	}
}
