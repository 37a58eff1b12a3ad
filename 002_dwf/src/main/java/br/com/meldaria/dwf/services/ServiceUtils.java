/*
 * Static helpers for reaching the model facades and the session behind the current service call.
 * EJB homes are looked up through ServiceLocator, while the front facade and the session come from
 * the current ServiceContext's HTTP request.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacadeHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ServiceLocator;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.servlet.http.HttpSession;

public class ServiceUtils {

	public static DWFUtilsFacade getDWFUtilsFacade() throws Exception {
		DWFUtilsFacadeHome home = (DWFUtilsFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade",
				DWFUtilsFacadeHome.class);
		return home.create();
	}

	/**
	 * Returns null when nothing has set the request attribute keyed by MGEFrontFacade's class
	 * name.
	 */
	public static MGEFrontFacade getMGEFrontFacade() {
		return (MGEFrontFacade) ServiceContext.getCurrent().getHttpRequest()
				.getAttribute(MGEFrontFacade.class.getName());
	}

	/**
	 * Prefers the session held by the dwf.UserApplication attribute when that attribute is
	 * present. Otherwise it returns the request's own session, which getSession() creates if none
	 * exists.
	 */
	public static HttpSession getMGESession() {
		HttpSession httpSession = ServiceContext.getCurrent().getHttpRequest().getSession();
		UserApplication userApplication = (UserApplication) httpSession
				.getAttribute("dwf.UserApplication");

		if (userApplication != null) {
			httpSession = userApplication.getMgeContext().getMgeSession().getMgeSession();
		}
		return httpSession;
	}

	public static EJBObject getStatelessFacade(String jndi, Class homeClass) throws Exception {
		EJBHome home = (EJBHome) ServiceLocator.getHome(jndi, homeClass);
		// Calls the home's no-argument create method by reflection, so any home class that has one
		// works. An exception thrown by create reaches the caller wrapped in
		// InvocationTargetException.
		return (EJBObject) homeClass.getMethod("create", null).invoke(home, null);
	}

	/**
	 * Skips null. Any Exception thrown by remove is printed and never passed on to the caller.
	 */
	public static void releaseStatelessEJB(EJBObject ejb) {
		try {
			if (ejb != null) {
				ejb.remove();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
