package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modulemgr.ModuleMgr;

import javax.servlet.http.HttpServletRequest;

/**
 * Mantém a conexão de um pedido sem login próprio que informa a sessão MGE (parâmetro mgeSession) de um
 * login ainda aberto.
 */
public class KeepConnectionManager {

	public static MGEFrontFacade tryAutoLogin(HttpServletRequest request) throws Exception {
		MGEFrontFacade facade = (MGEFrontFacade) ModuleMgr.getSingleton().getFrontFacadeSession(request.getParameter("mgeSession"));
		if (facade == null) {
			throw new IllegalStateException("Nenhum login aberto para a sessão informada");
		}
		return facade;
	}
}
