package br.com.meldaria.modulemgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Módulo web declarado em META-INF/modules.xml: nome, contexto, páginas, ícone, cabeçalhos, ouvinte e
 * endereços que pedem login.
 */
public class MGEModule {
	private final Element config;
	private final UrlConfig urlConfig;
	private final ModuleListener moduleListener;

	MGEModule(Element config) throws Exception {
		this.config = config;
		this.urlConfig = new UrlConfig(config);
		String listener = config.getAttributeValue("listener");
		this.moduleListener = listener == null ? null
				: (ModuleListener) Class.forName(listener, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}

	public String getName() {
		return config.getAttributeValue("name");
	}

	public String getDescription() {
		return config.getAttributeValue("description");
	}

	/**
	 * Contexto web do módulo, com a barra inicial ("/mge").
	 */
	public String getContextName() {
		return config.getAttributeValue("context");
	}

	public String getIcone() {
		return config.getAttributeValue("icone", "");
	}

	public String getJspDetalhe() {
		return config.getAttributeValue("jspDetalhe", "");
	}

	public String getPaginaInicial() {
		return config.getAttributeValue("paginaInicial", "");
	}

	public boolean isVisible() {
		return !"false".equals(config.getAttributeValue("visible"));
	}

	/**
	 * Cópias dos elementos de header, para o &lt;head&gt; das páginas do módulo.
	 */
	public Collection getHeaderElements() {
		List copias = new ArrayList();
		Element header = config.getChild("header");
		for (Iterator it = header == null ? copias.iterator() : header.getChildren().iterator(); it.hasNext();) {
			copias.add(((Element) it.next()).clone());
		}
		return copias;
	}

	/**
	 * O elemento header-addon, cujo conteúdo vai ao cabeçalho do quadro principal; null se não há.
	 */
	public Element getHeaderAddOn() {
		return config.getChild("header-addon");
	}

	public ModuleListener getModuleListener() {
		return moduleListener;
	}

	public UrlConfig getUrlConfig() {
		return urlConfig;
	}
}
