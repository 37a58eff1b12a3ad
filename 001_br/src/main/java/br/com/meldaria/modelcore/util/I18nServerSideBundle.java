package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Mensagens do servidor por classe: bundle pacote/Classe[_idioma_PAIS].properties do classpath (o sem sufixo em
 * português); chave sem mensagem volta como veio.
 */
public class I18nServerSideBundle {

	public static String getString(String chave, Class owner, String locale) {
		try {
			Locale loc = locale == null ? new Locale("pt", "BR") : Locale.forLanguageTag(locale.replace('_', '-'));
			return ResourceBundle.getBundle(owner.getName(), loc, owner.getClassLoader()).getString(chave);
		} catch (MissingResourceException e) {
			return chave;
		}
	}

	/**
	 * Erro com a mensagem no idioma do usuário corrente.
	 */
	public static IllegalArgumentException buildIllegalArgumentException(String chave, Class owner) {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return new IllegalArgumentException(getString(chave, owner, auth == null ? null : auth.getLocale()));
	}
}
