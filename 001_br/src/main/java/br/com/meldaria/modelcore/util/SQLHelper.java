/*
 * Runs short parameterized SQL statements. linhas copies every row of a SELECT into Object arrays,
 * linha keeps only the first of them, and executa runs an update and returns its count. Each call
 * opens its own JdbcWrapper session and releases the statement and the session in a finally block,
 * so rows are copied out before the ResultSet goes away.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Comandos SQL curtos da base principal, com parâmetros '?', na JapeSession corrente quando houver.
 */
public class SQLHelper {

	/**
	 * Linhas do SELECT, cada uma com os valores das colunas.
	 */
	public static List<Object[]> linhas(String sql, Object... params) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql nativeSql = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			// Parameters bind in the order given, matching the '?' marks from left to right.
			for (Object param : params) {
				nativeSql.addParameter(param);
			}
			ResultSet rs = nativeSql.executeQuery(sql);
			List<Object[]> linhas = new ArrayList<Object[]>();
			while (rs.next()) {
				// The array is sized to the column count so that index i holds JDBC column i + 1,
				// because JDBC columns start at 1.
				Object[] linha = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < linha.length; i++) {
					linha[i] = rs.getObject(i + 1);
				}
				linhas.add(linha);
			}
			return linhas;
		} finally {
			// Runs on success and on failure, releasing the statement before closing the session
			// it used.
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Primeira linha do SELECT, ou null sem linhas.
	 */
	public static Object[] linha(String sql, Object... params) throws Exception {
		List<Object[]> linhas = linhas(sql, params);
		// All rows are still read; an empty result gives null instead of an exception.
		return linhas.isEmpty() ? null : linhas.get(0);
	}

	public static int executa(String sql, Object... params) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql nativeSql = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			for (Object param : params) {
				nativeSql.addParameter(param);
			}
			nativeSql.appendSql(sql);
			// Returns the affected row count; ParameterManagerImpl treats 0 as "no row yet" and
			// inserts instead.
			return nativeSql.executeUpdate();
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
