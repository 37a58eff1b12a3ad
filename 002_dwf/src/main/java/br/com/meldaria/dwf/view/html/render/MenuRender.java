/*
 * Renders a menu as a "ul" list with class "menu" inside a BoxView that shares the renderable's
 * id, and each child widget renders its own entry into that list. It also queues a client-side
 * Widget.Menu constructor for the same id on the onload script of the UtilRender belonging to the
 * parent control.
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
		// The id names the box, the list and the client-side menu, so a blank or null id stops
		// rendering here.
		if (Validator.isBlankOrNull(id))
			throw new IllegalArgumentException("Propriedade id requerida no render " + getClass().getName());
		BoxView box = new BoxView(id);
		Element list = new Element("ul");
		list.setAttribute("class", "menu");
		list.setAttribute("id", id);
		
		UtilRender utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		utilRender.addOnLoadAttribute("new Widget.Menu('" + id + "');");
		

		Collection childs = renderable.getChilds();
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget widget = (AbstractWidget) ite.next();
			list.addContent(widget.doRender());
		}
		box.addContent(list);
		return box;
	}

}
