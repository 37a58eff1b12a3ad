package br.com.meldaria.mge.table.client;

/**
 * Reads the value of a named column from a row object.
 */
public interface ColumnDataSource {

	Object getColumnValue(Object rowObject, String columnName) throws Exception;
}
