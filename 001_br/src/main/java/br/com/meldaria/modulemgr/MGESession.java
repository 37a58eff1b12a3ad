package br.com.meldaria.modulemgr;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Sessão MGE de um login: a sessão HTTP do login, sua fachada e as sessões filhas (módulos que entraram
 * nela). Quando a sessão do login acaba, a sessão MGE e a fachada acabam junto.
 */
public class MGESession implements HttpSessionBindingListener {
	static final String ATRIBUTO = MGESession.class.getName();

	private final HttpSession mgeSession;
	private final String mgeSessionId;
	private final MGEFrontFacade mgeFrontFacade;
	private final Set<String> sessoesFilhas = ConcurrentHashMap.newKeySet();

	MGESession(HttpSession mgeSession, MGEFrontFacade mgeFrontFacade) {
		this.mgeSession = mgeSession;
		this.mgeSessionId = mgeSession.getId();
		this.mgeFrontFacade = mgeFrontFacade;
	}

	public HttpSession getMgeSession() {
		return mgeSession;
	}

	public String getMgeSessionId() {
		return mgeSessionId;
	}

	public MGEFrontFacade getMgeFrontFacade() {
		return mgeFrontFacade;
	}

	/**
	 * Liga a sessão HTTP de um módulo a esta: ela passa a achar esta sessão MGE pelo seu próprio id.
	 */
	public void addSessaoFilha(HttpSession session) {
		if (!session.getId().equals(mgeSessionId) && sessoesFilhas.add(session.getId())) {
			ModuleMgr.getSingleton().registra(session.getId(), this);
			session.setAttribute(ATRIBUTO, this);
		}
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		String id = event.getSession().getId();
		ModuleMgr.getSingleton().remove(id, this);
		if (id.equals(mgeSessionId)) {
			for (String filha : sessoesFilhas) {
				ModuleMgr.getSingleton().remove(filha, this);
			}
			try {
				mgeFrontFacade.remove();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			sessoesFilhas.remove(id);
		}
	}
}
