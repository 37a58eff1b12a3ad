package br.com.meldaria.modelcore.auth;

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
}
