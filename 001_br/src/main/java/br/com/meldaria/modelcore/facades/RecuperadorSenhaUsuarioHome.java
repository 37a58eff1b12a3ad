package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBHome;

/**
 * Home da RecuperadorSenhaUsuario entregue por ServiceLocator.getHome.
 */
public interface RecuperadorSenhaUsuarioHome extends EJBHome {
	RecuperadorSenhaUsuario create() throws Exception;
}
