package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

import java.util.Collection;
import java.util.Iterator;

/**
 * Widget Render para itens de menu.
 * 
 * Renderiza um elemento LI e, caso existam filhos, um UL com os sub-itens:
 * <pre>
 * Properties:
 * Property('label', obrigatória);
 * Property('action', opcional, vira o href do link);
 * </pre>
 */
public class MenuItemRender implements WidgetRender{

	@SuppressWarnings("unchecked")
	public Element render(Renderable renderable) {
		String label = (String)renderable.getProperty("label");
		String action = (String)renderable.getProperty("action");
		
		// A blank label throws IllegalArgumentException.
		if (Validator.isBlankOrNull(label)) {
			throw new IllegalArgumentException("Propriedade label requerida no render " + this.getClass().getName());
		}
		
		Element item = new Element("li");
		// A blank action leaves the label as plain text with no link.
		if (!Validator.isBlankOrNull(action)) {
			Element link = new Element("a");
			link.setAttribute("href",action);
			link.addContent(label);
			item.addContent(link);
		} else {
			item.addContent(label);
		}
		Collection childs = renderable.getChilds();
		// getChilds must not return null. The ul is added only when there are children, rendered
		// in iteration order.
		if (childs.size() > 0) {
			Element sub = new Element("ul");
			for (Iterator ite = childs.iterator(); ite.hasNext();) {
				AbstractWidget widget = (AbstractWidget) ite.next();
				sub.addContent(widget.doRender());
			}
			item.addContent(sub);
		}
		return item;
	}

}
