/*
 * Maps group and component names to WidgetRender classes read from an XML stream, and hands out
 * renderer instances. buildProvider parses the stream once: each root child is a named group whose
 * children pair a component name with a class name. getRender creates a class on first request
 * through the context class loader and caches that instance per group. Later calls for the same
 * pair return the same object.
 */
package br.com.meldaria.dwf.view;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class RendererProvider implements Serializable {
	/**
	 * Maps a group name to a map of component name to an already created WidgetRender; filled
	 * lazily by getRender.
	 */
	private Map renderCache = new HashMap();
	private Map renderDefinition = new HashMap();

	private RendererProvider(InputStream in) throws Exception {
		this.initialize(in);
	}

	@SuppressWarnings("unchecked")
	public WidgetRender getRender(String group, String componentType) {
		
		Map renderGroup = (Map) renderCache.get(group);

		if (renderGroup == null) {
			// The cache map for a group is created before the group is validated, so an undefined
			// group still leaves an empty entry here.
			renderGroup = new HashMap();
			renderCache.put(group, renderGroup);
		}

		WidgetRender render = (WidgetRender) renderGroup.get(componentType);

		if (render == null) {
			Map renderDefGroup = (Map) renderDefinition.get(group);

			if (renderDefGroup == null)
				throw new IllegalArgumentException("Grupo de renderizadores '" + group + "' não foi definido.");

			String renderClassName = (String) renderDefGroup.get(componentType);
			if (renderClassName == null)
				throw new IllegalArgumentException("Componente '" + componentType + "' não foi definido em '" + group + "'.");

			Class renderClass = null;
			try {
				renderClass = Class.forName(renderClassName, true, Thread.currentThread().getContextClassLoader());
				render = (WidgetRender) renderClass.newInstance();
			} catch (Exception e) {
				IllegalArgumentException error = new IllegalArgumentException("Erro ao instanciar '" + renderClassName
						+ "': " + e.getMessage());
				error.initCause(e);
				throw error;
			}
			// Cached only after successful instantiation, so a class that failed is tried again on
			// the next call.
			renderGroup.put(componentType, render);

		}
		return render;
	}

	public static RendererProvider buildProvider(InputStream in) throws Exception {
		return new RendererProvider(in);
	}

	private void initialize(InputStream in) throws Exception {
		try {
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(in);

		Element root = doc.getRootElement();
		List groups = root.getChildren();
		Iterator ite = groups.iterator();
		while (ite.hasNext()) {
			Element group = (Element) ite.next();
			String groupName = group.getAttributeValue("name");
			if (groupName == null)
				throw new IllegalArgumentException("definição de grupo sem nome.");

			Map groupMap = new HashMap();
			renderDefinition.put(groupName, groupMap);

			List renders = group.getChildren();
			// A group with no renderer children aborts the whole load.
			if ((renders == null) || (renders.size() == 0)) {
				throw new IllegalArgumentException("grupo '" + groupName + "' sem definição de renderizadores.");
			}
			Iterator rite = renders.iterator();
			while (rite.hasNext()) {
				Element render = (Element) rite.next();
				String componentName = render.getAttributeValue("name");
				String renderClass = render.getAttributeValue("class");

				if (componentName == null) {
					throw new IllegalArgumentException("definição de renderizador sem nome.");
				}

				if (renderClass == null) {
					throw new IllegalArgumentException("definição de renderizador sem classe implementadora.");
				}
				groupMap.put(componentName, renderClass);
			}
		}
		} finally {
			// The stream is closed even when parsing or validation fails, so callers cannot reuse
			// it.
			in.close();
		}
	}
}
