/*
 * Loads, once and in the constructor, the companies a user is allowed or denied in TSIUEM, and
 * keeps them in two sorted sets. The getters hand these out either as sets or as comma-separated
 * text for an SQL IN list. Nothing is read again later, so a new instance is needed to see changed
 * rows.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Empresas que o usuário pode ou não pode acessar (TSIUEM, PERMITE 'S' ou 'N'). Sem linhas, não há restrição.
 */
public class RestricaoPermissaoEmpresa {
	private final Set<BigDecimal> permitidas = new TreeSet<BigDecimal>();
	private final Set<BigDecimal> naoPermitidas = new TreeSet<BigDecimal>();

	public RestricaoPermissaoEmpresa(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		jdbc.openSession();
		try {
			sql.appendSql("SELECT CODEMP, PERMITE FROM TSIUEM WHERE CODUSU = :CODUSU");
			sql.setNamedParameter("CODUSU", codUsu);
			ResultSet rs = sql.executeQuery();
			// Any PERMITE other than 'N', null included, counts as allowed.
			while (rs.next()) {
				("N".equals(rs.getString(2)) ? naoPermitidas : permitidas).add(rs.getBigDecimal(1));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the field itself, not a copy, so changes made by callers show up in later calls.
	 */
	public Set<BigDecimal> getEmpresasPermitidasSet() {
		return permitidas;
	}

	public Set<BigDecimal> getEmpresasNaoPermitidasSet() {
		return naoPermitidas;
	}

	/**
	 * Códigos separados por vírgula, para um IN.
	 */
	public String getEmpresasPermitidasStr() {
		return junta(permitidas);
	}

	public String getEmpresasNaoPermitidasStr() {
		return junta(naoPermitidas);
	}

	private static String junta(Set<BigDecimal> empresas) {
		StringBuilder sb = new StringBuilder();
		for (BigDecimal codEmp : empresas) {
			// toPlainString avoids exponent form, so codes 3 and 1E+1 give "3,10"; an empty set
			// gives an empty string.
			sb.append(sb.length() == 0 ? "" : ",").append(codEmp.toPlainString());
		}
		return sb.toString();
	}
}
