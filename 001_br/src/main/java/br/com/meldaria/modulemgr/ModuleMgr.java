package br.com.meldaria.modulemgr;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Módulos web (cada META-INF/modules.xml do classpath, &lt;modules&gt;&lt;module .../&gt;&lt;/modules&gt;) e sessões
 * MGE abertas, achadas pelo id da sessão HTTP do login ou de uma sessão filha.
 */
public class ModuleMgr {
	private static ModuleMgr singleton;

	private final Map<String, MGEModule> modules = new LinkedHashMap<String, MGEModule>();
	private final Map<String, MGESession> sessoes = new ConcurrentHashMap<String, MGESession>();

	public static synchronized ModuleMgr getSingleton() {
		if (singleton == null) {
			try {
				singleton = new ModuleMgr();
			} catch (Exception e) {
				throw new IllegalStateException("Erro ao ler META-INF/modules.xml", e);
			}
		}
		return singleton;
	}

	private ModuleMgr() throws Exception {
		SAXBuilder builder = new SAXBuilder();
		for (Enumeration<URL> urls = ModuleMgr.class.getClassLoader().getResources("META-INF/modules.xml"); urls.hasMoreElements();) {
			try (InputStream in = urls.nextElement().openStream()) {
				Document doc = builder.build(in);
				for (Iterator it = doc.getRootElement().getChildren("module").iterator(); it.hasNext();) {
					MGEModule module = new MGEModule((Element) it.next());
					modules.put(module.getName(), module);
				}
			}
		}
	}

	/**
	 * Módulos por nome, na ordem em que foram declarados.
	 */
	public Map getModules() {
		return modules;
	}

	public MGEModule getModule(String name) {
		return modules.get(name);
	}

	/**
	 * @param contextName contexto com a barra inicial ("/mge").
	 */
	public MGEModule getModuleByContext(String contextName) {
		for (MGEModule module : modules.values()) {
			if (contextName.equals(module.getContextName())) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Abre a sessão MGE do login feito nesta sessão HTTP; ela acaba com a sessão HTTP.
	 */
	public MGESession addMgeSession(HttpSession session, MGEFrontFacade facade) {
		MGESession mgeSession = new MGESession(session, facade);
		sessoes.put(session.getId(), mgeSession);
		session.setAttribute(MGESession.ATRIBUTO, mgeSession);
		return mgeSession;
	}

	public MGESession getMgeSession(String sessionId) {
		return sessionId == null ? null : sessoes.get(sessionId);
	}

	/**
	 * Fachada da sessão MGE do id dado, ou null.
	 */
	public Object getFrontFacadeSession(String sessionId) {
		MGESession mgeSession = getMgeSession(sessionId);
		return mgeSession == null ? null : mgeSession.getMgeFrontFacade();
	}

	void registra(String sessionId, MGESession mgeSession) {
		sessoes.put(sessionId, mgeSession);
	}

	void remove(String sessionId, MGESession mgeSession) {
		sessoes.remove(sessionId, mgeSession);
	}
}
