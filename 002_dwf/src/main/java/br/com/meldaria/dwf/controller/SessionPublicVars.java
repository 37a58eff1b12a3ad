/*
 * Gives each HTTP session one shared map of named values, created on first use under NOME_SESSION
 * in the session bound to the current thread. Code running on that thread reads and writes the
 * same map through getInstance.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SessionPublicVars implements Serializable {

	private static SessionPublicVars sessionPublicVars;

	public static final String NOME_SESSION = "SessionPublicVars";

	private Map vars;

	private SessionPublicVars() {
		super();
		vars = new HashMap();
	}

	public static SessionPublicVars getInstance() {
		HttpSession session = ThreadLocalWrapper.getSession();
		SessionPublicVars instance = (SessionPublicVars) session.getAttribute(NOME_SESSION);

		if (instance == null) {
			instance = new SessionPublicVars();
			session.setAttribute(NOME_SESSION, instance);
		}

		return instance;
	}

	/**
	 * A repeated key replaces the old value. get returns null both for absent keys and for keys
	 * stored with null.
	 */
	public void add(String key, Object value) {
		vars.put(key, value);
	}

	public Object get(String key) {
		return vars.get(key);
	}

}
