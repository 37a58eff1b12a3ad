/*
 * Collects SQL text and parameter values, then prepares and runs the command through a JdbcWrapper
 * whose session the caller must already have opened. prepare rewrites :NAME markers to '?' with
 * parse, asks the wrapper for a statement, either reused under an id or owned by this object, and
 * binds the values with bind. Statements and result sets owned here are closed by
 * releaseResources; reused ones stay open until the wrapper's closeSession. getBigDecimal runs
 * this whole cycle for a single value.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.NullParameter;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comando SQL montado aos pedaços. Parâmetros :NOME (setNamedParameter) ou '?' (addParameter, na ordem) são
 * ligados como parâmetros JDBC; /*NOME*&#47; pode ser trocado por texto com replaceSQLComment.
 */
public class NativeSql {
	private final JdbcWrapper jdbc;
	private final StringBuilder sql = new StringBuilder();
	/**
	 * Keys are upper-cased, as are the names parse finds, so :codProd in the text matches
	 * setNamedParameter("CODPROD", ...).
	 */
	private final Map<String, Object> namedParameters = new HashMap<String, Object>();
	private final List<Object> parameters = new ArrayList<Object>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private final List<ResultSet> resultSets = new ArrayList<ResultSet>();
	private boolean reuseStatements;
	private String idStatement;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void appendSql(String text) {
		sql.append(text);
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name.toUpperCase(), value);
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	public void replaceSQLComment(String commentName, String text) {
		String comentario = "/*" + commentName + "*/";
		for (int i = sql.indexOf(comentario); i > -1; i = sql.indexOf(comentario, i + text.length())) {
			sql.replace(i, i + comentario.length(), text);
		}
	}

	/**
	 * Mantém o comando preparado aberto na sessão do JdbcWrapper para as próximas execuções do mesmo SQL.
	 */
	public void setReuseStatements(boolean reuseStatements) {
		this.reuseStatements = reuseStatements;
	}

	public void setIdStatementFromCache(String idStatement) {
		this.idStatement = idStatement;
	}

	public ResultSet executeQuery() throws SQLException {
		return executeQuery(sql.toString());
	}

	public ResultSet executeQuery(String text) throws SQLException {
		ResultSet rs = prepare(text).executeQuery();
		resultSets.add(rs);
		return rs;
	}

	public int executeUpdate() throws SQLException {
		return prepare(sql.toString()).executeUpdate();
	}

	private PreparedStatement prepare(String text) throws SQLException {
		List<String> nomes = new ArrayList<String>();
		String jdbcSql = parse(text, nomes);
		// A reused statement is kept by the wrapper under the id, or under an empty id when only
		// setReuseStatements was called, so it is not listed in statements and releaseResources
		// leaves it open.
		boolean reusa = reuseStatements || idStatement != null;
		PreparedStatement ps = jdbc.prepareStatement(jdbcSql, reusa ? (idStatement == null ? "" : idStatement) : null);
		if (!reusa) {
			statements.add(ps);
		}
		// A reused statement still holds the values bound for its previous execution.
		ps.clearParameters();
		// Positional values are bound only when the text has no :NAME marker; otherwise they are
		// ignored.
		if (nomes.isEmpty()) {
			for (int i = 0; i < parameters.size(); i++) {
				bind(ps, i + 1, parameters.get(i));
			}
		}
		// Names are bound in order of appearance, so a name used twice is bound at both positions,
		// and a name that was never set fails before execution.
		for (int i = 0; i < nomes.size(); i++) {
			if (!namedParameters.containsKey(nomes.get(i))) {
				throw new SQLException("Parâmetro não informado: " + nomes.get(i));
			}
			bind(ps, i + 1, namedParameters.get(nomes.get(i)));
		}
		return ps;
	}

	/**
	 * Troca cada :NOME fora de literais por '?' e anota os nomes na ordem.
	 */
	static String parse(String text, List<String> nomes) {
		StringBuilder out = new StringBuilder();
		boolean literal = false;
		// A quote toggles the literal flag, so a doubled quote inside a literal toggles twice and
		// leaves it on. Example: A = :cod AND B = 'x:y' becomes A = ? AND B = 'x:y' with names
		// [COD]; a colon preceded by another colon is copied unchanged.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				literal = !literal;
			} else if (!literal && c == ':' && i + 1 < text.length() && (Character.isLetter(text.charAt(i + 1)) || text.charAt(i + 1) == '_')
					&& (i == 0 || text.charAt(i - 1) != ':')) {
				int fim = i + 1;
				while (fim < text.length() && (Character.isLetterOrDigit(text.charAt(fim)) || text.charAt(fim) == '_')) {
					fim++;
				}
				nomes.add(text.substring(i + 1, fim).toUpperCase());
				out.append('?');
				// Moves to the last character of the name, so the loop's increment lands on the
				// first character after it.
				i = fim - 1;
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * Liga um valor: NullParameter vira NULL do seu tipo, datas viram Timestamp e char[] vira texto.
	 */
	public static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value instanceof NullParameter) {
			ps.setNull(index, ((NullParameter) value).getSqlType());
		} else if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof char[]) {
			ps.setString(index, new String((char[]) value));
		} else {
			ps.setObject(index, value);
		}
	}

	public static void releaseResources(NativeSql nativeSql) {
		if (nativeSql == null) {
			return;
		}
		// Close failures are only printed, so every remaining result set and statement is still
		// closed.
		for (ResultSet rs : nativeSql.resultSets) {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		nativeSql.resultSets.clear();
		for (PreparedStatement ps : nativeSql.statements) {
			JdbcWrapper.close(ps);
		}
		nativeSql.statements.clear();
	}

	/**
	 * Primeira coluna de "SELECT expressao FROM tabela WHERE criterio" (parâmetros '?'), ou null sem linhas.
	 */
	public static BigDecimal getBigDecimal(String expressao, String tabela, String criterio, Object[] args) throws SQLException {
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		// openSession sits inside the try so closeSession runs even if opening fails; inside a
		// JapeSession the session's connection is used and left open.
		try {
			jdbc.openSession();
			for (int i = 0; args != null && i < args.length; i++) {
				sql.addParameter(args[i]);
			}
			ResultSet rs = sql.executeQuery("SELECT " + expressao + " FROM " + tabela + " WHERE " + criterio);
			// Only the first row is read; an empty result gives null, and so does a SQL NULL in
			// that row.
			return rs.next() ? rs.getBigDecimal(1) : null;
		} finally {
			releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
