package br.com.meldaria.mge.table.client;

/**
 * Stores table definitions (the XML of a TableElement) per table name and user.
 */
public interface TableDataSource {

	String getTableDefinition(String name, int userId) throws Exception;

	void saveTableDefinition(String name, int userId, String definition) throws Exception;
}
