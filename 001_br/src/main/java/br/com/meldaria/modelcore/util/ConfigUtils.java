package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * Configurações salvas dos recursos (TSICFG: CHAVE, TIPO, CODUSU, CONFIG em XML): a do usuário ou, sem ela, a
 * geral (CODUSU 0).
 */
public class ConfigUtils {

	/**
	 * Raiz do XML da configuração, ou null se não há; com somenteUsuario a geral não vale. habilitarGravacao só
	 * interessa a quem grava a configuração depois.
	 */
	public static Element getConfigAsXML(BigDecimal codUsu, String chave, boolean somenteUsuario, String tipo, boolean habilitarGravacao)
			throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			sql.addParameter(chave);
			sql.addParameter(tipo);
			sql.addParameter(codUsu);
			sql.addParameter(somenteUsuario ? codUsu : BigDecimal.ZERO);
			ResultSet rs = sql.executeQuery("SELECT CONFIG FROM TSICFG WHERE CHAVE = ? AND TIPO = ? AND CODUSU IN (?, ?) ORDER BY CODUSU DESC");
			String config = rs.next() ? rs.getString(1) : null;
			return StringUtils.isEmpty(config) ? null : XMLUtils.stringToElement(config);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
