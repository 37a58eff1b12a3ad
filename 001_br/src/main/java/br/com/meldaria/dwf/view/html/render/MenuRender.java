/*
 * Renders a menu as a box holding a `ul` with class "menu", one entry per child widget in
 * iteration order. It also queues an on-load script that builds the client-side menu from the same
 * id.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import java.util.Collection;
import java.util.Iterator;

public class MenuRender implements WidgetRender {

	public Element render(Renderable renderable) {

		String id = (String) renderable.getProperty("id");
		
		// The id is required because it names the box, the list and the script argument.
		if(Validator.isBlankOrNull(id)) {
			throw new IllegalArgumentException(new StringBuilder("Propriedade id requerida no render ")
			.append(getClass().getName()).toString());
		}
		
		BoxView box = new BoxView(id);
		Element list = new Element("ul");
		list.setAttribute("class", "menu");
		list.setAttribute("id", id);
		
		UtilRender utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		utilRender.addOnLoadAttribute(new StringBuilder("new Widget.Menu('").append(id)
				.append("');").toString());

		Collection<?> childs = renderable.getChilds();
		Iterator<?> ite = childs.iterator();
		
		while (ite.hasNext()) {
			
			// Each child must be an AbstractWidget; any other type fails here with a
			// ClassCastException.
			AbstractWidget widget = (AbstractWidget) ite.next();
			list.addContent(widget.doRender());
		}

		box.addContent(list);

		return box;
	}
}
