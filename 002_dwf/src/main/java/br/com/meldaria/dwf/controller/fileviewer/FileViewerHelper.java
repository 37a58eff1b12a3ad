/*
 * Answers permission and identity questions about the user behind an HTTP request by delegating to
 * a front facade. Each public method resolves that facade first through the private lookup, which
 * tries the HTTP session. If that fails, it falls back to an "mgeSession" request parameter looked
 * up in the module manager.
 */
package br.com.meldaria.dwf.controller.fileviewer;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modulemgr.ModuleMgr;

import javax.servlet.http.HttpServletRequest;

public class FileViewerHelper {

	public static boolean canUserExportFile(HttpServletRequest request) throws Exception {
		MGEFrontFacade frontFacade = getFrontFacade(request);
		return frontFacade.usuarioLogadoPodeExportarPDF();
	}

	public static boolean canUserPrintFile(HttpServletRequest request) throws Exception {
		MGEFrontFacade frontFacade = getFrontFacade(request);
		return frontFacade.usuarioLogadoPodeImprimirPDF();
	}

	public static AuthenticationInfo getAuthenticatedUser(HttpServletRequest request) throws Exception {
		MGEFrontFacade frontFacade = getFrontFacade(request);
		return frontFacade.getAuthenticationInfo();
	}

	/**
	 * Any Exception from the session-based lookup is caught, so a missing or broken HTTP-session
	 * facade sends the call into the parameter fallback instead of failing.
	 */
	private static MGEFrontFacade getFrontFacade(HttpServletRequest request) {
		MGEFrontFacade frontFacade = null;
		try {
            frontFacade = Facade.getMgeFrontFacade(request.getSession());
		} catch (Exception e) {
			// sem facade na sessao HTTP: tenta recuperar pela sessao MGE informada no request
			String mgeSession = request.getParameter("mgeSession");
			// Without the parameter there is nothing to fall back on, so an
			// IllegalArgumentException is built from a message key and thrown.
			if (mgeSession == null) {
				throw I18nServerSideBundle.buildIllegalArgumentException("msgModuloSistNaoFoiInitCorret", FileViewerHelper.class);
			}
			frontFacade = (MGEFrontFacade) ModuleMgr.getSingleton().getFrontFacadeSession(mgeSession);
			// An unknown session id comes back as null here, and that case is reported under a
			// different message key than a missing parameter.
			if (frontFacade == null) {
				throw I18nServerSideBundle.buildIllegalArgumentException("msgLoginNaoEfetuadoCorret", FileViewerHelper.class);
			}
		}
		return frontFacade;
	}

}
