package br.com.meldaria.modelcore.facades;

/**
 * Home da MGEFrontFacade entregue por ServiceLocator.getHome: create faz o login.
 */
public interface MGEFrontFacadeHome {
	MGEFrontFacade create(String usuario, String senha, String host, String ip, boolean validarSenha, String userAgent) throws Exception;
}
