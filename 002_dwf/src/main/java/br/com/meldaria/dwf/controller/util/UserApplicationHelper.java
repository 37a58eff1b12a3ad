/*
 * Builds and wires the per-user application object for an HTTP session. It creates the named
 * UserApplication class and attaches it to the MGE session's front facade through a new
 * MgeContext. It stores the application, the facade and the main module name as session
 * attributes, then asks the application to initialise its own session.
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
		// The class is loaded through the context class loader and needs a public no-argument
		// constructor.
		UserApplication userApplication = (UserApplication) ClasspathUtils.getClassFromContextClassLoader(classUserApplication).newInstance();
		MGESession mgeSession = DynamicUtil.getEaddMgeSession(mgeSessionId, session);
		MGEFrontFacade mgeFrontFacade = mgeSession.getMgeFrontFacade();
		
		if (mgeFrontFacade == null) {
			// Thrown after the class was created but before anything is stored in the session.
			throw new Exception("Facade MGE inv\u00e1lido.");				
		}
		
		session.setAttribute("dwf.UserApplication", userApplication);

		MgeContext mgeContext = new MgeContext(mgeFrontFacade, mgeSession, mgeSessionId);
		userApplication. setMgeContext(mgeContext);
		session.setAttribute("MGEFrontFacade",mgeFrontFacade);
		
		// A non-empty "module" request parameter wins; otherwise the module is looked up by the
		// servlet context name with a leading slash, e.g. "/app".
		String nomeModulo = StringUtils.getEmptyAsNull(request.getParameter("module"));
		if (nomeModulo == null) {
			nomeModulo = ModuleMgr.getSingleton().getModuleByContext("/" + request.getSession().getServletContext().getServletContextName()).getName();
			if (nomeModulo == null) {
				throw new Exception("Nome do m\u00f3dulo n\u00e3o foi informado.");
			}
		}
		session.setAttribute("br.com.meldaria.dwf.viewnomeModuloPrincipal", nomeModulo);
		
		// Called last, once the context and session attributes are in place.
		userApplication.initUserSession(request, response, mgeSessionId);
		
		return userApplication;
		
	}	 		
}
