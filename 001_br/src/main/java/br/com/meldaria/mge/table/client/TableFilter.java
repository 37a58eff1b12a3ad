package br.com.meldaria.mge.table.client;

/**
 * Decides which rows of a TableData are shown.
 */
public interface TableFilter {

	boolean isRowAcepted(Object row);
}
