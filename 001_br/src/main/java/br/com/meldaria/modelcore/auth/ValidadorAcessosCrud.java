package br.com.meldaria.modelcore.auth;

/**
 * Acesso dos serviços genéricos de registros (DefaultCrudSP) às instâncias: o usuário corrente precisa de
 * permissão na tela da instância.
 */
public class ValidadorAcessosCrud {

	public static void checkPermissionTela(String nomeInstancia) throws Exception {
		MGEAuthorization.checkPermissionLauncher(nomeInstancia, AuthenticationInfo.getCurrent().getUserID());
	}
}
