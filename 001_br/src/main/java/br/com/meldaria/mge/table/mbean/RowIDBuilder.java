package br.com.meldaria.mge.table.mbean;

/**
 * Gives the id of a row of a TableData (e.g. its primary key).
 */
public interface RowIDBuilder {

	Object build(Object row);
}
