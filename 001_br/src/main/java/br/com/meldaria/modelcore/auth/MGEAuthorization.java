package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.util.SQLHelper;

import java.math.BigDecimal;

/**
 * Tratamento dos dados de login.
 */
public class MGEAuthorization {

	/**
	 * O login informado sem espaços nas pontas, ou null se vazio.
	 */
	public static String resolveUser(String login) {
		return login == null || login.trim().length() == 0 ? null : login.trim();
	}

	/**
	 * Troca a informação chave do usuário corrente pelo valor dado.
	 */
	public static void replaceInfo(String valor, String chave) {
		AuthenticationInfo.getCurrent().setProperty(chave, valor);
	}

	/**
	 * Recusa o usuário sem permissão alguma no recurso (RESOURCEID da TDDINS) da tela da instância; instância sem
	 * recurso não é tela e passa.
	 */
	public static void checkPermissionLauncher(String nomeInstancia, BigDecimal codUsu) throws Exception {
		Object[] ins = SQLHelper.linha("SELECT RESOURCEID, DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?", nomeInstancia);
		if (ins != null && ins[0] != null && !MGEAuthorizationManager.getMGEResourceAuthorization((String) ins[0], codUsu).hasAnyAuthorization()) {
			throw new Exception("Usuário sem permissão de acesso à tela \"" + (ins[1] == null ? nomeInstancia : ins[1]) + "\".");
		}
	}

	/**
	 * Resumo (SHA-256 em Base64) do texto das permissões, com que a página confere o texto que recebe.
	 */
	public static String f(String texto) throws Exception {
		return com.meldaria.util.Base64Impl.encode(java.security.MessageDigest.getInstance("SHA-256").digest(texto.getBytes("UTF-8")));
	}
}
