/*
 * Builds the user application object for a web session from a class name given at run time, then
 * links it to the MGE session's front facade. The facade is checked before anything is written to
 * the HTTP session. The session then receives the user application, the facade and the main module
 * name. The user application's own session setup runs last.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.dwf.controller.servlet.MgeContext;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserApplicationHelper {

    public static String USER_APPLICATION_CLASS_NAME_ID = "UserApplicationClassName";
    
	public static UserApplication initUserApplication(HttpServletRequest request, HttpServletResponse response, String mgeSessionId, String classUserApplication) throws Exception {

		HttpSession session = request.getSession();

		// The class is loaded through the context class loader and created with its no-argument
		// constructor. The cast fails if the named class is not a UserApplication.
		UserApplication userApplication = (UserApplication) ClasspathUtils.getClassFromContextClassLoader(classUserApplication).newInstance();

		MGESession mgeSession = DynamicUtil.getEaddMgeSession(mgeSessionId, session);
		MGEFrontFacade mgeFrontFacade = mgeSession.getMgeFrontFacade();
		// This check comes before the first session.setAttribute, so a session without a facade
		// leaves the HTTP session unchanged.
		if (mgeFrontFacade == null) {
			throw new Exception("Facade MGE inválido.");
		}
		session.setAttribute("dwf.UserApplication", userApplication);

		MgeContext mgeContext = new MgeContext(mgeFrontFacade, mgeSession, mgeSessionId);
		userApplication.setMgeContext(mgeContext);
		session.setAttribute("MGEFrontFacade", mgeFrontFacade);

		String nomeModulo = StringUtils.getEmptyAsNull(request.getParameter("module"));
		// The module parameter takes precedence. The lookup by servlet context name is used only
		// when the parameter gives null.
		if (nomeModulo == null) {
			// Sem parâmetro, o módulo é obtido pelo contexto da aplicação web
			nomeModulo = ModuleMgr.getSingleton().getModuleByContext("/" + request.getSession().getServletContext().getServletContextName()).getName();
			if (nomeModulo == null) {
				throw new Exception("Nome do módulo não foi informado.");
			}
		}
		session.setAttribute("br.com.meldaria.dwf.viewnomeModuloPrincipal", nomeModulo);

		// Called last so that initUserSession can already read the user application, facade and
		// module name stored in the session above.
		userApplication.initUserSession(request, response, mgeSessionId);

		return userApplication;
	}

}
