package br.com.meldaria.parameter.client;

import br.com.meldaria.parameter.mbean.ParameterManagerImpl;

import com.meldaria.util.ClasspathUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Gerentes dos grupos de parâmetros, por grupo. O boot do módulo registra os grupos do seu param-cfg.xml; sem ele,
 * getInstance lê os de META-INF/param-cfg.xml (&lt;group location/&gt;).
 */
public class ParameterManagerFactory {
	private static final ParameterManagerFactory instance = new ParameterManagerFactory();
	private final Map<String, ParameterManagerImpl> managers = new ConcurrentHashMap<String, ParameterManagerImpl>();

	public static ParameterManagerFactory getInstanceWithoutInitialization() {
		return instance;
	}

	public static synchronized ParameterManagerFactory getInstance() throws Exception {
		if (instance.managers.isEmpty()) {
			Exception falha = null;
			for (InputStream cfg : ClasspathUtils.getResourceInputStream("META-INF/param-cfg.xml")) {
				try {
					if (falha != null) {
						continue;
					}
					Element raiz = new SAXBuilder().build(cfg).getRootElement();
					for (Iterator it = raiz.getChildren("group").iterator(); it.hasNext();) {
						InputStream in = ClasspathUtils.getFirtResourceInputStream(((Element) it.next()).getAttributeValue("location"));
						try {
							instance.addParameterManager(in, ParameterManagerImpl.class);
						} finally {
							if (in != null) {
								in.close();
							}
						}
					}
				} catch (Exception e) {
					falha = e;
				} finally {
					cfg.close();
				}
			}
			if (falha != null) {
				throw falha;
			}
		}
		return instance;
	}

	/**
	 * Lê o descritor de um grupo com um novo gerente da classe dada; o grupo já registrado é substituído.
	 */
	public void addParameterManager(InputStream descritor, Class classe) throws Exception {
		ParameterManagerImpl manager = (ParameterManagerImpl) classe.getDeclaredConstructor().newInstance();
		manager.load(descritor);
		managers.put(manager.getGroup(), manager);
	}

	public ParameterManagerImpl getParameterManager(String grupo) throws ParameterEngineException {
		ParameterManagerImpl manager = managers.get(grupo);
		if (manager == null) {
			throw new ParameterEngineException("Grupo de parâmetros não registrado: " + grupo);
		}
		return manager;
	}
}
