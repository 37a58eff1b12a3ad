/*
 * Manages one embedded HSQLDB file database per cube, named by the cube and stored under
 * dataBaseFolder, which must be set before any connection is opened. getConnection builds the file
 * URL and remembers the last connection it opened; createTable, configureDatabase and dropTables
 * each open their own connection and close it when done. createTable must run before
 * configureDatabase, because the index that configureDatabase creates refers to the table's
 * identity column.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Essa classe abstrai as operações com @HSQLDB
 */
@SuppressWarnings("deprecation")
public class EmbeddedDataBaseConnector {
	
	/**
	 * Every cube uses this same table name; cubes differ only by their database file.
	 */
	private static final String CUBE_TABLE = "CUBE_TABLE";
	
	private static final String ORA_SYNTAX = "SET DATABASE SQL SYNTAX ORA TRUE";
	
	public static final String COLUMN_INDEX = "_$COLUMN$INDEX_";

	public String dataBaseFolder;
	
	/**
	 * Maps the Java class names found in colTypes to HSQLDB column types.
	 */
	private static final Map<String, String> dataTypes = new HashMap<>();
	
	private Connection connection;
	
	/**
	 * The operations below take cubeName as a parameter and do not read this field.
	 */
	private String cubeName;
	
	static{
		dataTypes.put("java.lang.String", "VARCHAR");
		dataTypes.put("java.lang.Double", "FLOAT");
		dataTypes.put("java.sql.Date", "DATE");
		dataTypes.put("java.lang.Integer", "INTEGER");
		dataTypes.put("java.sql.Timestamp", "TIMESTAMP");
	}
	
	public EmbeddedDataBaseConnector(){
		
	}
	
	public void setDataBaseFolder(String dataBaseFolder){
		this.dataBaseFolder = dataBaseFolder;
	}
	
	public String getDatabaseFolder(){
		return this.dataBaseFolder;
	}
	
	public EmbeddedDataBaseConnector(String databaseName){
		this.cubeName = databaseName;
	}
	
	public String getTableName(){
		return CUBE_TABLE;
	}
	
	public Connection getConnection(String cubeName){
		Connection conn = null;
		
		try{
			if(dataBaseFolder == null)throw new IllegalArgumentException("A pasta de armazenamento da base de dados é inválida!");
					
			StringBuilder url = new StringBuilder();
			url.append("jdbc:hsqldb:file:");
			url.append(dataBaseFolder);
			url.append("/");
			url.append(cubeName);
			url.append(";");
			// No lock file is used, the database shuts down when its last connection closes, and
			// writes are not delayed.
			url.append("hsqldb.lock_file=false;");
			url.append("shutdown=true;");
			url.append("hsqldb.write_delay=0;");
			
			conn = DriverManager.getConnection(url.toString(), "sa", "");
		}catch(SQLException e){
			// SQLException is rethrown unchecked, so callers are not forced to catch it.
			throw new RuntimeException(e);
		}
		
		this.connection = conn;
		return conn;
	}
	
	public void configureDatabase(String cubeName){
		
		Connection conn = getConnection(cubeName);
		
		//Cria um indice na tabela de cubo
		String createIndex = "CREATE INDEX column_index ON CUBE_TABLE(\""+COLUMN_INDEX+"\");";
		
		try (Connection c = conn; Statement st = c.createStatement()) {
			st.executeQuery(ORA_SYNTAX);
			st.execute(createIndex);
			conn.close();
		} catch (SQLException e) {
			// Failures here are only printed, unlike createTable and dropTables, which rethrow
			// them.
			e.printStackTrace();
		}
		
	}
	
	public void createTable(Map<String, Object> columnData, String cubeName){
		
		// The three arrays are parallel; colLabels and colSize must be at least as long as
		// colTypes, which drives the loop.
		String colLabels[]  = (String[]) columnData.get("colLabels");
		String colTypes[]   = (String[]) columnData.get("colTypes");
		int colSize[]       = (int[]) columnData.get("colSize");
		
		Connection conn = getConnection(cubeName);
		
		if (conn != null) {
			
			try (Connection c = conn; Statement st = c.createStatement()) {
				StringBuffer queryBuffer = new StringBuffer();
				queryBuffer.append("CREATE TABLE "+CUBE_TABLE+" (");
				// The identity column is always first and is the column that configureDatabase
				// indexes.
				queryBuffer.append("\""+COLUMN_INDEX+"\" INTEGER IDENTITY,");
				
				for (int i = 0; i < colTypes.length; i++) {
					String column = null;
					
					if("java.lang.String".equals(colTypes[i])){
						// Strings get twice the reported size, so size 10 gives VARCHAR(20), and
						// size 0 gives VARCHAR(1).
						int size = (2 * colSize[i]) != 0 ? 2 * colSize[i] : 1;
						
						// Embedded quotes are doubled, so the label a"b becomes "a""b".
						column = new StringBuilder("\""+String.valueOf(colLabels[i]).replace("\"", "\"\"")+"\"")
									.append(" ")
									.append(dataTypes.get(colTypes[i]))
									.append("(")
									.append(size)
									.append(")")
									.toString();
					}else 
						column = new StringBuilder("\""+String.valueOf(colLabels[i]).replace("\"", "\"\"")+"\"")
										.append(" ")
										.append(dataTypes.get(colTypes[i]))
										.toString();
					
					// A comma goes after every column except the last, giving for example "A"
					// VARCHAR(20),"B" FLOAT.
					if(i == colTypes.length -1)
						queryBuffer.append(column);
					else queryBuffer.append(new StringBuilder(column)
												.append(",")
												.toString());
				}
				
				queryBuffer.append(");");
				st.executeQuery(queryBuffer.toString());			
				conn.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}

		} else {
			System.out.println("Sem conexão ativa");
			return;
		}
	}
	
	public void dropTables(String cubeName){
		
		Connection conn = getConnection(cubeName);
		
		if(conn != null){
			try (Connection c = conn; Statement st = c.createStatement()) {
				// CASCADE removes CUBE_TABLE together with its index, leaving an empty schema.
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

	public void setCubeName(String cubeName) {
		this.cubeName = cubeName;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

}
