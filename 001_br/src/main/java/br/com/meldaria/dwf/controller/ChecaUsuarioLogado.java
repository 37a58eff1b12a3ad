/*
 * Tells whether the session with the given id, found through the servlet context's shared session
 * store, holds a "sessionFacade" attribute.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.controller.util.SessionDataSharing;
import br.com.meldaria.dwf.controller.util.DynamicLog;

import javax.servlet.ServletContext;

public class ChecaUsuarioLogado {
	
	public static boolean usuarioOsLogado(ServletContext context, String idSession) {
		boolean ret = false;
		try {
			DynamicLog.getLog().info("conetxt: " + context.getServletContextName());
			SessionDataSharing sessionDataSharing = SessionDataSharing.getInstance(context);
			Object facade = sessionDataSharing.getAttributeDelegate(idSession, "sessionFacade");
			ret = (facade != null);
		} catch (Exception e) {
			// Any failure is printed and swallowed, so the result stays false.
			e.printStackTrace();
		}
		return ret;
	}

}
