/*
 * Wraps SessionDataSharing for a servlet context so that an HttpSession can be fetched by its id
 * string.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.controller.util.SessionDataSharing;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class OSSession {

	private ServletContext context;

	private SessionDataSharing sessionDataSharing;

	/**
	 * A failure in getInstance is printed, not thrown, which leaves sessionDataSharing null for
	 * getSession.
	 */
	public OSSession(ServletContext context) {
		super();
		this.context = context;
		try {
			sessionDataSharing = SessionDataSharing.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HttpSession getSession(String idSession) throws Exception {
		return sessionDataSharing.getSession(idSession);
	}

}
