package br.com.meldaria.mge.table.client;

import br.com.meldaria.mge.table.xml.TableElement;

import java.util.Collection;

/**
 * Builds the columns (ColumnElement) of a dynamic table; it may also set the table's attributes.
 */
public interface TableTemplateModel {

	Collection getColumns(TableElement table, int userId) throws TableEngineException;
}
