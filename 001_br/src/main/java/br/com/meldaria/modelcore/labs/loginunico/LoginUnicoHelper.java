package br.com.meldaria.modelcore.labs.loginunico;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

/**
 * Login único: marca o login como feito por ele (propriedade usuario.lsso), o que leva o logout a voltar à
 * entrada do login único.
 */
public class LoginUnicoHelper {

	public static void doLoginAsync(AuthenticationInfo authInfo) {
		authInfo.setProperty("usuario.lsso", Boolean.TRUE);
	}
}
