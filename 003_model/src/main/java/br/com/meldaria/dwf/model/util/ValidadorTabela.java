/*
 * Checks a database table against the field list registered for it in TDDCAM, using JDBC metadata
 * to confirm the table exists, has a primary key and has matching columns. The constructor takes
 * metadata from the shared ServiceLocator connection, and the lookup methods reuse it, always
 * passing the upper-cased configured user as both catalog and schema. validaTabela chains exist,
 * possuiPK and a TDDCAM query, then hands the registered fields to validaTipoCampos, which reads
 * column types over a new connection it closes itself. Problems accumulate in a TableError.
 */
package br.com.meldaria.dwf.model.util;

import br.com.meldaria.dwf.model.facades.ServiceLocator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ValidadorTabela {
	public static final String ERRO_TABLE = "erro_table";
	public static final String ERRO_CAMPOS = "erro_campo";

	/**
	 * Set once in the constructor and shared by possuiPK, getPK, getForemKeys and exist;
	 * validaTipoCampos uses its own metadata instead.
	 */
	private DatabaseMetaData metaData;

	public ValidadorTabela() {
		try {
			Connection con = ServiceLocator.getInstance().getConnection();
			metaData = con.getMetaData();
		} catch (Exception e) {
			// Any failure to get a connection or its metadata makes construction fail, so an
			// instance always holds metadata.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A view counts as having a key: true if getTables finds the name with type VIEW, otherwise
	 * true if getPrimaryKeys returns at least one row.
	 */
	public boolean possuiPK(String nomeTab) throws Exception {
		boolean result = false;
		try {
			DBConfig config = ServiceLocator.getInstance().getConfig();
			String user = config.getUsuario().toUpperCase();
			ResultSet rsView = metaData.getTables(user, user, nomeTab, new String[]{"VIEW"});
			if (rsView.next()) {
				result = true;
			}

			if(!result) {
				ResultSet rs = metaData.getPrimaryKeys(user, user, nomeTab);
				if (rs.next()) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * One entry per primary key column in metadata order; empty when the table has no key.
	 */
	public Collection<String> getPK(String nomeTab) throws Exception {
		Collection<String> result = new ArrayList<String>();
		try {
			DBConfig config = ServiceLocator.getInstance().getConfig();
			String user = config.getUsuario().toUpperCase();
			ResultSet rs = metaData.getPrimaryKeys(user, user, nomeTab);
			while (rs.next()) {
				result.add(rs.getString("COLUMN_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	public Collection<String> getForemKeys(String tabName) throws Exception {
		DBConfig config = ServiceLocator.getInstance().getConfig();
		String user = config.getUsuario().toUpperCase();
		// getExportedKeys describes keys of other tables that reference this one, one row per
		// column, so a two-column foreign key adds its FK_NAME twice.
		ResultSet rs = metaData.getExportedKeys(user, user, tabName);
		Collection<String> result = new ArrayList<String>();
		while (rs.next()) {
			result.add(rs.getString("FK_NAME"));
		}
		return result;
	}

	/**
	 * Returns null when neither the key check nor the field check flagged an error; otherwise the
	 * TableError holds every message collected.
	 */
	public ValidadorTabela.TableError validaTabela(String tabName) throws Exception {
		TableError result = new TableError(tabName);
		boolean temErro = false;

		if (exist(tabName)) {
			if (!possuiPK(tabName)) {
				result.addTableErro(ValidadorTabela.TableError.TABLE_ERROR_PK, "Tabela sem definição de Primary Key");
				temErro = true;
			}
		} else {
			result.addTableErro(ValidadorTabela.TableError.TABLE_ERROR_INEXIST, "Tabela não existe no banco de dados");
			temErro = false;
		}

		Connection conn = ServiceLocator.getInstance().getConnection();
		PreparedStatement ps = conn.prepareStatement("SELECT NOMECAMPO, TIPCAMPO FROM TDDCAM WHERE NOMETAB = ?");
		ps.setString(1, tabName);
		ResultSet rs = ps.executeQuery();
		// Keyed by field name, so a repeated NOMECAMPO keeps only the last TIPCAMPO read.
		Map<String, String> campos = new HashMap<String, String>();
		while (rs.next()) {
			campos.put(rs.getString("NOMECAMPO"), rs.getString("TIPCAMPO"));
		}
		rs.close();
		ps.close();
		boolean temErroCampo = validaTipoCampos(result, tabName, campos);
		if (!temErro && !temErroCampo) {
			result = null;
		}
		return result;
	}

	public boolean exist(String nomeTab) throws Exception {
		boolean result = false;
		try {
			DBConfig config = ServiceLocator.getInstance().getConfig();
			String user = config.getUsuario().toUpperCase();

			// The name is a metadata pattern where "_" and "%" are wildcards, so each TABLE_NAME
			// is compared exactly before accepting it.
			ResultSet rs = metaData.getTables(user, user, nomeTab, null);
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				if (nomeTab.equals(tableName)) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Compares both directions: each database column must be registered with the same type, and
	 * each registered field must exist as a column; returns true if any mismatch was recorded.
	 */
	private boolean validaTipoCampos(ValidadorTabela.TableError tableError, String tableName, Map<String, String> campos) throws Exception {
		boolean temErro = false;
		Connection conn = null;
		if ((campos != null) && (!campos.isEmpty())) {
			try {
				conn = ServiceLocator.getInstance().getNewConnection();
				DBConfig config = ServiceLocator.getInstance().getConfig();
				String user = config.getUsuario().toUpperCase();
				DatabaseMetaData data = conn.getMetaData();

				ResultSet rs = data.getColumns(user, user, tableName, null);
				Map<String, String> camposMap = new HashMap<String, String>();
				while (rs.next()) {
					String columnNameDB = rs.getString("COLUMN_NAME");
					// The parsed type is turned into text with +"" so it can be compared with the
					// TIPCAMPO string from TDDCAM.
					String tipCampoDB = FieldType.parseTipoDB(rs.getString("TYPE_NAME"))+"";
					camposMap.put(columnNameDB, tipCampoDB);
					String tipoCampo = campos.get(columnNameDB);
					if (tipoCampo != null) {
						if (!tipoCampo.equals(tipCampoDB)) {
							tableError.addTypeCampoErro(columnNameDB,
									"Tipo Incompátivel no Banco de Dados: tipo do banco " + tipCampoDB
											+ " tipo cadastrado " + tipoCampo);
							temErro = true;
						}
					} else {
						// The key is the column name plus " erro banco", so this message sits
						// under its own key in typeCamposErros.
						tableError.addTypeCampoErro(columnNameDB + " erro banco",
								"Campo está na tabela do banco de dados, mas não está cadastrado");
						temErro = true;
					}
				}
				// camposMap holds every column seen in the database, so a registered field absent
				// from it is missing from the table.
				for (Map.Entry<String, String> entry : campos.entrySet()) {
					if (!camposMap.containsKey(entry.getKey())) {
						tableError.addTypeCampoErro(entry.getKey(),
								"Campo está cadastrado, mas a tabela no banco de dados não possui esse campos");
						temErro = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Only this private connection is closed; the shared ServiceLocator connection
				// stays open.
				if (conn != null) {
					conn.close();
				}
			}
		} else {
			// A null or empty field list is a table-level error, and no metadata is read.
			tableError.addTableErro(ValidadorTabela.TableError.TABLE_ERROR_CAMPO_EMPTY, "Tabela não possui campos");
			temErro = true;
		}
		return temErro;
	}

	/**
	 * Collects messages in two maps, one for table-level codes and one keyed by field; a repeated
	 * key overwrites its earlier message.
	 */
	public static class TableError {
		public static final String TABLE_ERROR_PK = "table_error_pk";
		public static final String TABLE_ERROR_INEXIST = "table_error_inexist";
		public static final String TABLE_ERROR_CAMPO_EMPTY = "table_error_empty";
		private String tableName;
		private Map<String, String> tableErros;
		private Map<String, String> typeCamposErros;

		public TableError(String tableName) {
			this.tableName = tableName;
			this.tableErros = new HashMap<String, String>();
			this.typeCamposErros = new HashMap<String, String>();
		}

		public Map<String, String> getTypeCamposErros() {
			return this.typeCamposErros;
		}

		public Map<String, String> getTableErros() {
			return this.tableErros;
		}

		public String getTableName() {
			return this.tableName;
		}

		public void addTableErro(String typeErro, String descErro) {
			tableErros.put(typeErro, descErro);
		}

		public void addTypeCampoErro(String nomeCampo, String descErro) {
			typeCamposErros.put(nomeCampo, descErro);
		}
	}
}
