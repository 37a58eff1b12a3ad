/*
 * Static database helpers: a single-value lookup, connection builders for Oracle and SQL Server,
 * and a stored-procedure caller. Both connection builders first ask conectarBaseConfigurada for a
 * connection; if a URL is configured for that base, they return it and ignore their own host, port
 * and credentials. Otherwise they load the JDBC driver and open a DriverManager connection from a
 * URL they build. Lookup and connection failures reach the caller as IllegalArgumentException.
 */
package br.com.meldaria.jasperfuncs;

import br.com.meldaria.jape.core.JapeConfig;
import br.com.meldaria.jape.dao.JdbcWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Funcoes {
	/**
	 * When the given port equals this value, the port is left out of the SQL Server URL.
	 */
	private static final int SQLSERVER_PORTAPADRAO = 1433;
	/** Base configurada (mge.db.jasperfuncs.url/user/password) que substitui o Oracle e o SQL Server informados. */
	private static final String BASE_CONFIGURADA = "jasperfuncs";
	
	/**
	 * Builds SELECT sCol FROM sTable WHERE sWhere by plain concatenation and returns the first
	 * column of the first row as a string. No row, or a SQL NULL, gives an empty string. Any
	 * failure is rethrown as an IllegalArgumentException with the original as its cause, and the
	 * statement is closed in every case.
	 */
	public static String pdes(Connection c, String sCol, String sTable, String sWhere) {
		PreparedStatement pstm = null;
		try {
			StringBuffer sSQL = new StringBuffer();
			sSQL.append(" SELECT ");
			sSQL.append(sCol);
			sSQL.append(" FROM ");
			sSQL.append(sTable);
			sSQL.append(" WHERE ");
			sSQL.append(sWhere);
			pstm = c.prepareStatement(sSQL.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// Only the first row is read, so the driver is asked for at most one.
			pstm.setMaxRows(1);
			ResultSet rs = pstm.executeQuery();
			String result = "";
			if (rs.next()) {
				result = rs.getString(1);
			}
			if (result == null) {
				result = "";
			}
			return result;
		} catch (Exception e) {
			IllegalArgumentException ie = new IllegalArgumentException();
			ie.initCause(e);
			throw ie;
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}

	public static Connection conectarOracle(String ip, String numeroPorta, String servico, String usuario, String senha) {
		Connection configurada = conectarBaseConfigurada();
		if (configurada != null) {
			return configurada;
		}
		carregarDriver("oracle.jdbc.driver.OracleDriver");
		StringBuilder url = new StringBuilder();
		url.append("jdbc:oracle:thin:@").append(ip);
		url.append(":").append(numeroPorta);
		url.append("/").append(servico);
		return conectar(url.toString(), usuario, senha);
	}

	public static Connection conectarSqlServer(String ip, String numeroPorta, String nomeBanco, String usuario, String senha) {
		// Passes a null instance, so no instanceName is added to the URL.
		return conectarSqlServer(ip, numeroPorta, null, nomeBanco, usuario, senha);
	}

	public static Connection conectarSqlServer(String ip, String numeroPorta, String instancia, String nomeBanco, String usuario, String senha) {
		Connection configurada = conectarBaseConfigurada();
		if (configurada != null) {
			return configurada;
		}
		carregarDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		StringBuilder url = new StringBuilder();
		url.append("jdbc:sqlserver://").append(ip);
		if (Integer.parseInt(numeroPorta) != SQLSERVER_PORTAPADRAO) {
			url.append(":").append(numeroPorta);
		}
		if (!StringUtils.isEmpty(instancia)) {
			url.append(";instanceName=").append(instancia);
		}
		url.append(";databaseName=").append(nomeBanco);
		url.append(";lastUpdateCount=true");
		return conectar(url.toString(), usuario, senha);
	}
	
	/**
	 * Null means no URL is configured, and callers then build their own connection. When a URL
	 * exists, a failure to open it is thrown and the given server is not tried.
	 */
	private static Connection conectarBaseConfigurada() {
		if (JapeConfig.get("mge.db." + BASE_CONFIGURADA + ".url", null) == null) {
			return null;
		}
		try {
			return JdbcWrapper.openConnection(BASE_CONFIGURADA);
		} catch (SQLException e) {
			throw new IllegalArgumentException("Não foi possível conectar-se ao banco de dados. Verifique os dados da conexão.", e);
		}
	}

	private static void carregarDriver(String driverName) {
		try {
			// Loading the class lets the driver register itself with DriverManager; a missing
			// class becomes an IllegalArgumentException that names the driver.
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(	new StringBuilder().append("Não foi possível carregar o driver: ")
																	.append(driverName).append(".\nVerifique se o arquivo está em seu classpath")
																	.toString());
		}
	}
	private static Connection conectar(String url, String usuario, String senha) {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, usuario, senha);
		} catch (SQLException e) {
			throw new IllegalArgumentException(	"Não foi possível conectar-se ao banco de dados. Verifique os dados da conexão.", 	e);
		}
		return conn;
	}
	public static Object stp(Connection c,String name, Object[] inParams) throws Exception {
		// With outType 0 no output placeholder is added, so these overloads always return null.
		return stp(c,name, inParams, 0);
	}

	public static Object stp(Connection c,String name) throws Exception {
		return stp(c,name, new Object[] {}, 0);
	}
	
	/**
	 * Chama uma stored procedure
	 * @param name, Nome da sp
	 * @param inParams pares tipo/valor em sequencia. Tipos: "S" para string, "T" para data (Date ou String dd/MM/yyyy [HH:mm:ss]), "N" para numerico
	 * @param outType, Se a procedure tiver um valor de retorno, indicar o codigo do tipo SQL; 0 se nao retorna

	 * @return o valor de retorno, ou null se outType for 0
	 * @throws Exception
	 */
	public static Object stp(Connection c,String name, Object[] inParams, int outType) throws Exception {
		CallableStatement cstmt = null;
		Object result = null;
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("{call ").append(name).append("(");
			int paramCount = 0;
			// An odd-length array cannot be split into type/value pairs and is rejected before the
			// call is prepared.
			if (inParams.length > 0) {
				if (inParams.length % 2 > 0)
					throw new java.lang.IllegalStateException("Parametros de entrada devem ser informados em pares de tipo e valor");
				paramCount = inParams.length / 2;

				for (int i = 0; i < paramCount; i++) {
					if (i > 0)
						buf.append(",");
					buf.append("?");
				}
			}
			// The return slot goes after the inputs. Example: four inParams and a non-zero outType
			// give {call name(?,?,?)}.
			if (outType != 0) {
				if (paramCount > 0)
					buf.append(",");
				buf.append("?");
			}
			buf.append(")}");
			cstmt = c.prepareCall(buf.toString());

			// JDBC numbers parameters from 1. After the loop, p is one past the last input, which
			// is the index of the output slot.
			int p = 1;
			if (inParams.length > 0) {
				paramCount = inParams.length / 2;
				String type;
				Object val;
				for (int i = 0, j = 0; i < paramCount; i++, j += 2) {
					type = (String) inParams[j];
					val = inParams[j + 1];

					if ("T".equalsIgnoreCase(type)) {
						// A String is parsed only when its length is exactly 10 (dd/MM/yyyy) or 19
						// (dd/MM/yyyy HH:mm:ss). Any other length is left as a String, and the
						// cast to Date then throws ClassCastException.
						if (val instanceof String) {
							String s = (String) val;
							if (s.length() == "99/99/9999".length()) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
								val = sdf.parse(s);
							} else if (s.length() == "99/99/9999 99:99:99".length()) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								val = sdf.parse(s);
							}
						}
						cstmt.setTimestamp(p, new Timestamp(((java.util.Date) val).getTime()));
					} else if ("S".equalsIgnoreCase(type)) {
						cstmt.setString(p, (String) val);
					} else if ("N".equalsIgnoreCase(type)) {
						// Going through toString lets Integer, Double or numeric String values all
						// become a BigDecimal.
						cstmt.setBigDecimal(p, new BigDecimal(val.toString()));
					}
					// Any other type code binds nothing but still uses up a placeholder position.
					p++;
				}
			}
			if (outType != 0) {
				cstmt.registerOutParameter(p, outType);
			}
			cstmt.execute();
			if (outType != 0) {
				result = cstmt.getObject(p);
			}
			return result;
		} finally {
			// The statement is closed even on failure; the connection belongs to the caller and
			// stays open.
			if (cstmt != null)
				cstmt.close();
		}
	}
}
