package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Textos do dicionário traduzidos (TDDI18N, por CHAVE e IDIOMA); sem tradução, vale o texto padrão.
 */
public class I18nManager {
	private static final I18nManager instance = new I18nManager();

	public static I18nManager getInstance() {
		return instance;
	}

	/**
	 * Descrição do campo no idioma do usuário corrente.
	 */
	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo, String descrPadrao) throws Exception {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return getDescricaoCampo(jdbc, nuCampo, nomeTab, nomeCampo, auth == null ? null : auth.getLocale(), descrPadrao);
	}

	/**
	 * Descrição do campo no idioma dado: a tradução de chave field_&lt;tabela&gt;_&lt;campo&gt; (minúsculas).
	 */
	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo, String locale, String descrPadrao) throws Exception {
		return getDescricao(jdbc, ("field_" + nomeTab + "_" + nomeCampo).toLowerCase(), locale, descrPadrao);
	}

	/**
	 * Descrição da instância no idioma dado: a tradução de chave entity_&lt;instância&gt; (minúsculas).
	 */
	public String getDescricaoInstancia(JdbcWrapper jdbc, BigDecimal nuInstancia, String nomeInstancia, String locale, String descrPadrao) throws Exception {
		return getDescricao(jdbc, ("entity_" + nomeInstancia).toLowerCase(), locale, descrPadrao);
	}

	public String getDescricao(JdbcWrapper jdbc, String chave, String locale, String descrPadrao) throws Exception {
		if (locale == null) {
			return descrPadrao;
		}
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.addParameter(chave);
			sql.addParameter(locale);
			ResultSet rs = sql.executeQuery("SELECT TEXTO FROM TDDI18N WHERE CHAVE = ? AND IDIOMA = ?");
			return rs.next() && rs.getString(1) != null ? rs.getString(1) : descrPadrao;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
}
