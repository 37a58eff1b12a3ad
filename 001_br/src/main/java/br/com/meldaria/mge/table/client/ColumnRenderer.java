package br.com.meldaria.mge.table.client;

/**
 * Turns a column value into the text shown in the grid cell.
 */
public interface ColumnRenderer {

	String render(Object dataObject);
}
