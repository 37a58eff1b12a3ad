package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.SQLHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Regras comerciais ligadas ao vendedor do usuário (TSIUSU.CODVEND): a carteira de vendedores e a região.
 */
public class ComercialUtils {

	/**
	 * Vendedores da carteira do usuário: o seu vendedor e os que ele gerencia (TGFVEN.CODGER). Vazia quando o
	 * usuário não tem vendedor, isto é, sem restrição.
	 */
	public static Collection<BigDecimal> getVendedoresRestricaoParceiro(BigDecimal codUsu) throws Exception {
		Collection<BigDecimal> vendedores = new ArrayList<BigDecimal>();
		for (Object[] linha : SQLHelper.linhas("SELECT VEN.CODVEND FROM TSIUSU USU JOIN TGFVEN VEN ON VEN.CODVEND = USU.CODVEND OR VEN.CODGER = USU.CODVEND"
				+ " WHERE USU.CODUSU = ? AND USU.CODVEND <> 0 ORDER BY VEN.CODVEND", codUsu)) {
			vendedores.add(new BigDecimal(linha[0].toString()));
		}
		return vendedores;
	}

	/**
	 * Região (TGFVEN.CODREG) do vendedor do usuário, ou null se ele não tem vendedor.
	 */
	public static BigDecimal getCodRegVendedorUsuLogado(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("SELECT VEN.CODREG FROM TSIUSU USU JOIN TGFVEN VEN ON VEN.CODVEND = USU.CODVEND WHERE USU.CODUSU = :CODUSU AND USU.CODVEND <> 0");
			sql.setNamedParameter("CODUSU", codUsu);
			ResultSet rs = sql.executeQuery();
			return rs.next() ? rs.getBigDecimal(1) : null;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
}
