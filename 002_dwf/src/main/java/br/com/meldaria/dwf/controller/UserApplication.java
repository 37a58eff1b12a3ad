/*
 * Abstract base for an application's per-user hooks. Subclasses start a user session and check an
 * existing one, each given the request, the response and the login name. The MgeContext arrives
 * through the setter and subclasses reach it through the protected field.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.servlet.MgeContext;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UserApplication implements Serializable {

	protected MgeContext mgeContext;

	public static final String NOME_SESSION = "dwf.UserApplication";

	public abstract void initUserSession(HttpServletRequest request, HttpServletResponse response, String nomeLogin) throws Exception;

	public abstract boolean validateSession(HttpServletRequest request, HttpServletResponse response, String nomeLogin) throws Exception;

	public void setMgeContext(MgeContext mgeContext) {
		this.mgeContext = mgeContext;
	}

	public MgeContext getMgeContext() {
		return mgeContext;
	}
}
