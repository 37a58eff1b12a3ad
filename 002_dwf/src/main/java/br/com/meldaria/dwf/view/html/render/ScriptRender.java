/*
 * Renders a JavaScript script element from the renderable's "src" and "script" properties, with
 * expansion when empty enabled on the element.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

public class ScriptRender implements WidgetRender{

	@Override
	public Element render(Renderable renderable) {
		Element root = new Element("script");
		root.setAttribute("type","text/javascript");
		root.setAttribute("src",(String)renderable.getProperty("src"));
		root.addContent((String)renderable.getProperty("script"));
		root.setExpandWhenEmpty(true);
		
		return root;
	}

}
