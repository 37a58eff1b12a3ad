/*
 * Holds a user's MGEFrontFacade, MGESession and session id together as one serializable value. The
 * static getMainSession finds the HttpSession that carries the MGE state for a request. It does
 * this through the MgeContext stored on the UserApplication in the request's own session.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modulemgr.MGESession;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MgeContext implements Serializable {
	
	private MGEFrontFacade mgeFrontFacade;
	private MGESession mgeSession;
	private String mgeSessionId;
	
	public MgeContext(MGEFrontFacade mgeFrontFacade, MGESession mgeSession, String mgeSessionId) {
		this.mgeFrontFacade = mgeFrontFacade;
		this.mgeSession = mgeSession;
		this.mgeSessionId = mgeSessionId;
	}
	
	public MGEFrontFacade getMgeFrontFacade() {
		return mgeFrontFacade;
	}
	
	public MGESession getMgeSession() {
		return mgeSession;
	}
	
	public String getMgeSessionId() {
		return mgeSessionId;
	}
	
	/**
	 * When the request's session holds a UserApplication under "dwf.UserApplication", this returns
	 * the HttpSession inside that application's MGESession; otherwise it returns the request's own
	 * session. request.getSession() creates a session if none exists.
	 */
	public static HttpSession getMainSession(HttpServletRequest request) {
		HttpSession sessionFilha = request.getSession();
		UserApplication userApplication = (UserApplication) sessionFilha.getAttribute("dwf.UserApplication");
		HttpSession mgeSession = sessionFilha;
		if (userApplication != null) {
			mgeSession = userApplication.getMgeContext().getMgeSession().getMgeSession();
		}
		return mgeSession;
	}
	
}
