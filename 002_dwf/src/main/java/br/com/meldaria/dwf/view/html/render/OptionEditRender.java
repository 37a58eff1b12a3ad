package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

public class OptionEditRender implements WidgetRender {

	/**
	 * value and label must be Strings and selected a Boolean, or the cast throws.
	 */
	public Element render(Renderable renderable) {
		Element option = new Element("option");
		option.setAttribute("value", (String)renderable.getProperty("value"));
		option.setAttribute("selected", (Boolean)renderable.getProperty("selected"));
		option.addContent((String)renderable.getProperty("label"));
		return option;
	}

}
