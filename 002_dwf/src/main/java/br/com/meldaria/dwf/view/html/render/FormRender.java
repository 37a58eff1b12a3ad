/*
 * Maps a renderable's properties onto the attributes of a form element and returns it without
 * children. The method falls back to POST. Action, enctype, onreset, onsubmit, inLineStyle,
 * styleClass and target are copied as given, each cast to String.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

public class FormRender implements WidgetRender {
	
	@Override
	public Element render(Renderable renderable)
	{
		Element root = new Element("form");
		String metodo = "POST";
		// A null or blank "method" property keeps POST; any other value is used verbatim, so "get"
		// stays lowercase.
		if(!Validator.isBlankOrNull((String) renderable.getProperty("method"))) {
			metodo = (String) renderable.getProperty("method");
		}
		root.setAttribute("method", metodo);
		
		root.setAttribute("action", (String) renderable.getProperty("action"));
		root.setAttribute("enctype", (String) renderable.getProperty("enctype"));
		root.setAttribute("onreset", (String) renderable.getProperty("onreset"));
		root.setAttribute("onsubmit", (String) renderable.getProperty("onsubmit"));
		root.setAttribute("inLineStyle", (String) renderable.getProperty("inLineStyle"));
		root.setAttribute("styleClass", (String) renderable.getProperty("styleClass"));
		root.setAttribute("target", (String) renderable.getProperty("target"));

		return root;
	}
}
