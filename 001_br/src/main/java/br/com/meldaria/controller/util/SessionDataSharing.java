package br.com.meldaria.controller.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The HTTP sessions of one web context by id, so that another context can read them. One instance per
 * context (context attribute); sessions enter it through this class registered as a session listener.
 */
public class SessionDataSharing implements HttpSessionListener {

	private final Map<String, HttpSession> sessoes = new ConcurrentHashMap<String, HttpSession>();

	public static SessionDataSharing getInstance(ServletContext context) {
		if (context == null) {
			throw new IllegalArgumentException("Contexto inexistente ou sem acesso entre contextos.");
		}
		synchronized (context) {
			SessionDataSharing instancia = (SessionDataSharing) context.getAttribute(SessionDataSharing.class.getName());
			if (instancia == null) {
				instancia = new SessionDataSharing();
				context.setAttribute(SessionDataSharing.class.getName(), instancia);
			}
			return instancia;
		}
	}

	public HttpSession getSession(String idSession) {
		return idSession == null ? null : sessoes.get(idSession);
	}

	public Object getAttributeDelegate(String idSession, String name) {
		HttpSession session = getSession(idSession);
		return session == null ? null : session.getAttribute(name);
	}

	public void sessionCreated(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		getInstance(session.getServletContext()).sessoes.put(session.getId(), session);
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		getInstance(session.getServletContext()).sessoes.remove(session.getId());
	}
}
