package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeConfig;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.TXManagerUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acesso JDBC a uma base configurada (mge-db.properties). Dentro de uma JapeSession usa a conexão da
 * sessão; fora dela abre uma conexão própria, fechada por closeSession.
 */
public class JdbcWrapper {
	public static final int DIALECT_ORACLE = 0;
	public static final int DIALECT_MSSQL = 1;

	private static final Set<String> basesPreparadas = new HashSet<String>();

	private final String dataSource;
	private Connection connection;
	private boolean conexaoPropria;
	private int sessoesAbertas;
	private final Map<String, PreparedStatement> statementsReutilizados = new HashMap<String, PreparedStatement>();
	private final List<Statement> statementsAbertos = new ArrayList<Statement>();

	public JdbcWrapper() {
		this(null);
	}

	/**
	 * @param dataSource nome de outra base (chaves mge.db.&lt;nome&gt;.*), ou null para a base principal.
	 */
	public JdbcWrapper(String dataSource) {
		this.dataSource = dataSource;
	}

	public void openSession() throws SQLException {
		if (connection == null) {
			JapeSession.SessionHandle hnd = JapeSession.getCurrentSession();
			conexaoPropria = dataSource != null || hnd == null;
			connection = conexaoPropria ? openConnection(dataSource) : hnd.getConnection();
		}
		sessoesAbertas++;
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc == null || jdbc.connection == null || --jdbc.sessoesAbertas > 0) {
			return;
		}
		jdbc.statementsAbertos.addAll(jdbc.statementsReutilizados.values());
		for (Statement stmt : jdbc.statementsAbertos) {
			close(stmt);
		}
		jdbc.statementsReutilizados.clear();
		jdbc.statementsAbertos.clear();
		try {
			if (jdbc.conexaoPropria) {
				jdbc.connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		jdbc.connection = null;
	}

	public Connection getConnection() {
		if (connection == null) {
			throw new IllegalStateException("JdbcWrapper sem sessão aberta (openSession)");
		}
		return connection;
	}

	public int getDialect() {
		return config(dataSource, "url", "").toUpperCase().contains("MODE=MSSQLSERVER") ? DIALECT_MSSQL : DIALECT_ORACLE;
	}

	/**
	 * Identifica a base em uso: usuário@URL.
	 */
	public String buildScriptDomain() throws SQLException {
		return getConnection().getMetaData().getUserName() + "@" + getConnection().getMetaData().getURL();
	}

	/**
	 * Prepara um comando com o tempo limite da transação da thread, fechado por closeSession; com idReuso o
	 * comando é reutilizado até lá.
	 */
	public PreparedStatement prepareStatement(String sql, String idReuso) throws SQLException {
		PreparedStatement ps = idReuso == null ? null : statementsReutilizados.get(idReuso + "\n" + sql);
		if (ps == null) {
			ps = getConnection().prepareStatement(sql);
			if (idReuso != null) {
				statementsReutilizados.put(idReuso + "\n" + sql, ps);
			} else {
				statementsAbertos.add(ps);
			}
		}
		ps.setQueryTimeout(TXManagerUtil.lookup().getTransactionTimeout());
		JDBCSpy.log(sql);
		return ps;
	}

	public static void close(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Abre uma conexão nova; na primeira conexão a uma base cria as tabelas que faltam.
	 */
	public static Connection openConnection(String dataSource) throws SQLException {
		String url = config(dataSource, "url", dataSource == null ? "jdbc:h2:./target/data/MGE;MODE=Oracle" : null);
		if (url == null) {
			throw new SQLException("Base de dados não configurada: mge.db." + dataSource + ".url");
		}
		Connection conn = DriverManager.getConnection(url, config(dataSource, "user", "sa"), config(dataSource, "password", ""));
		synchronized (basesPreparadas) {
			if (basesPreparadas.add(url)) {
				try {
					prepararBase(conn);
				} catch (SQLException e) {
					basesPreparadas.remove(url);
					conn.close();
					throw e;
				}
			}
		}
		return conn;
	}

	private static String config(String dataSource, String key, String defaultValue) {
		return JapeConfig.get(dataSource == null ? "mge.db." + key : "mge.db." + dataSource + "." + key, defaultValue);
	}

	private static void prepararBase(Connection conn) throws SQLException {
		executarScript(conn, "sql/dwf-schema.sql", false);
		int antes = contarTabelas(conn);
		if (executarScript(conn, "sql/mge-schema.sql", false) && contarTabelas(conn) > antes) {
			// Base de antes de uma tabela nova: as linhas já semeadas ficam, as que faltam entram.
			executarScript(conn, "sql/mge-seed.sql", true);
		}
	}

	private static int contarTabelas(Connection conn) throws SQLException {
		int qtd = 0;
		try (ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				qtd++;
			}
		}
		return qtd;
	}

	/**
	 * Executa um script do classpath, comandos separados por ';' no fim da linha. Falso se ele não existe.
	 * Com ignorarRepetidas, a linha de chave já existente (SQLState 23505) é pulada.
	 */
	private static boolean executarScript(Connection conn, String recurso, boolean ignorarRepetidas) throws SQLException {
		String script;
		try (InputStream in = JdbcWrapper.class.getClassLoader().getResourceAsStream(recurso)) {
			if (in == null) {
				return false;
			}
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new SQLException("Erro ao ler " + recurso, e);
		}
		try (Statement stmt = conn.createStatement()) {
			for (String comando : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
				if (comando.trim().length() > 0) {
					try {
						stmt.execute(comando);
					} catch (SQLException e) {
						if (!ignorarRepetidas || !"23505".equals(e.getSQLState())) {
							throw e;
						}
					}
				}
			}
		}
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
		return true;
	}
}
