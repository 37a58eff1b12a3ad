/*
 * Opens file-based HSQLDB connections under a folder and runs DDL on one fixed-name table. The
 * methods configureDatabase, createTable and dropTables each open a new connection through
 * getConnection and close it when they finish. setDataBaseFolder must be called first, or
 * getConnection throws IllegalArgumentException. The last opened connection is kept in a field,
 * even after it has been closed.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class EmbeddedDataBaseConnector {

	private static final String CUBE_TABLE = "CUBE_TABLE";
	private static final String ORA_SYNTAX = "SET DATABASE SQL SYNTAX ORA TRUE";
	/**
	 * Identity column that createTable puts first and configureDatabase indexes.
	 */
	public static final String COLUMN_INDEX = "_$COLUMN$INDEX_";

	/**
	 * Maps Java class names found in column type arrays to SQL column types.
	 */
	private static final Map<String, String> dataTypes = new HashMap<>();

	public String dataBaseFolder;

	private Connection connection;
	private String cubeName;

	static {
		dataTypes.put("java.lang.String", "VARCHAR");
		dataTypes.put("java.lang.Double", "FLOAT");
		dataTypes.put("java.sql.Date", "DATE");
		dataTypes.put("java.lang.Integer", "INTEGER");
		dataTypes.put("java.sql.Timestamp", "TIMESTAMP");
	}

	public EmbeddedDataBaseConnector() {
	}

	public void setDataBaseFolder(final String dataBaseFolder) {
		this.dataBaseFolder = dataBaseFolder;
	}

	public String getDatabaseFolder() {
		return this.dataBaseFolder;
	}

	/**
	 * The stored name is not used by the methods here, which take the cube name as a parameter.
	 */
	public EmbeddedDataBaseConnector(final String databaseName) {
		this.cubeName = databaseName;
	}

	public String getTableName() {
		return CUBE_TABLE;
	}

	public Connection getConnection(final String cubeName) {

		Connection conn = null;

		try {
			if (this.dataBaseFolder == null) {
				throw new IllegalArgumentException(
						"A pasta de armazenamento da base de dados \u00e9 inv\u00e1lida!");
			}			

			StringBuilder url = new StringBuilder();

			// Example: folder "/data" and cube "sales" give
			// jdbc:hsqldb:file:/data/sales;hsqldb.lock_file=false;shutdown=true;hsqldb.write_delay=0;
			// where shutdown=true closes the database when its last connection closes.
			url.append("jdbc:hsqldb:file:");
			url.append(this.dataBaseFolder);
			url.append("/");
			url.append(cubeName);
			url.append(";");
			url.append("hsqldb.lock_file=false");
			url.append(";");
			url.append("shutdown=true");
			url.append(";");
			url.append("hsqldb.write_delay=0;");

			conn = DriverManager.getConnection(url.toString(), "sa", "");

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		// Replaces any previously stored connection.
		this.connection = conn;

		return conn;
	}

	public void configureDatabase(final String cubeName) {
		Connection conn = getConnection(cubeName);
		String createIndex = "CREATE INDEX column_index ON " + CUBE_TABLE + "(\"" + COLUMN_INDEX
				+ "\");";

		// Try-with-resources closes the statement and connection; SQL errors here are only
		// printed, while createTable and dropTables rethrow them.
		try (Connection c = conn; Statement st = c.createStatement()) {
			// The index targets the table created by createTable, so that method must run first.
			st.executeQuery(ORA_SYNTAX);
			st.execute(createIndex);

			conn.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void createTable(final Map<String, Object> columnData,
			final String cubeName) {

		// Parallel arrays read by the same index up to colTypes.length.
		String colLabels[] = (String[]) columnData.get("colLabels");
		String colTypes[] = (String[]) columnData.get("colTypes");
		int colSize[] = (int[]) columnData.get("colSize");

		Connection conn = getConnection(cubeName);

		if (conn != null) {

			try (Connection c = conn; Statement st = c.createStatement()) {
				StringBuffer queryBuffer = new StringBuffer();

				queryBuffer.append("CREATE TABLE " + CUBE_TABLE
						+ " (");
				queryBuffer.append("\"" + COLUMN_INDEX + "\" INTEGER IDENTITY,");
				for (int i = 0; i < colTypes.length; i++) {
					String column = null;
					// double quotes inside a quoted identifier must be doubled
					String label = colLabels[i] == null ? null : colLabels[i].replace("\"", "\"\"");

					if ("java.lang.String".equals(colTypes[i])) {
						// A String column of size 10 becomes VARCHAR(20); size 0 becomes
						// VARCHAR(1).
						int size = 2 * colSize[i] != 0 ? 2 * colSize[i] : 1;
						column = "\"" + label + "\""
								+ " " + dataTypes.get(colTypes[i]) + "(" + size
								+ ")";
					} else {
						column = "\"" + label + "\""
								+ " " + dataTypes.get(colTypes[i]);
					}
					// A comma separates columns, with none after the last.
					if ((i == colTypes.length - 1)) {
						queryBuffer.append(column);
					} else {
						queryBuffer.append(column + ",");
					}

				}
				queryBuffer.append(");");

				// Example: labels A and B, typed String size 5 and Double, give CREATE TABLE
				// CUBE_TABLE ("_$COLUMN$INDEX_" INTEGER IDENTITY,"A" VARCHAR(10),"B" FLOAT);
				st.executeQuery(queryBuffer.toString());

				conn.close();

			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} else {
			System.out.println("Sem conex\u00e3o ativa");
		}
	}

	public void dropTables(final String cubeName) {

		Connection conn = getConnection(cubeName);

		if (conn != null) {
			try (Connection c = conn; Statement st = c.createStatement()) {
				// Drops every object in the PUBLIC schema, not only the cube table.
				String query = "DROP SCHEMA PUBLIC CASCADE";
				st.executeQuery(query);
				conn.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	public String getCubeName() {
		return cubeName;
	}

	public void setCubeName(final String cubeName) {
		this.cubeName = cubeName;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(final Connection connection) {
		this.connection = connection;
	}

	
}
