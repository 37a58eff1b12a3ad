/*
 * Reads a column value from the row object's field of the same name, using reflection.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.mge.table.client.ColumnDataSource;

import java.lang.reflect.Field;

public class PojoColumnDataSource implements ColumnDataSource {
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.mge.table.client.ColumnDataSource#getColumnValue(java.lang.Object, java.lang.String)
	 */
	public Object getColumnValue(Object rowObject, String columnName)
			throws Exception {
		// getDeclaredField sees only fields declared on the row's own class, so an inherited field
		// throws NoSuchFieldException.
		Field field = rowObject.getClass().getDeclaredField(columnName);
		
		field.setAccessible(true);
		
		return field.get(rowObject);
	}
}
