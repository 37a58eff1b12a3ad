/*
 * Builds an anchor element from the renderable's properties: href, title (also used as alt),
 * target, style, class and the label as text. When no href is set, the onclick value is used as
 * the href.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

public class LinkRender implements WidgetRender {

	public Element render(Renderable renderable) {
		
		Element root = new Element("a");
		String href = (String) renderable.getProperty("href");
		
		// With no href, the onclick value becomes the href.
		if (href == null)
			href = (String) renderable.getProperty("onclick");
		
		root.setAttribute("id", (String) renderable.getProperty("id"));
		
        root.setAttribute("href", href);
        root.setAttribute("title", (String) renderable.getProperty("title"));
        // The alt attribute repeats the title.
        root.setAttribute("alt", (String) renderable.getProperty("title"));
        root.setAttribute("target",(String) renderable.getProperty("target"));
        root.setAttribute("style",(String) renderable.getProperty("style"));
        root.setAttribute("class",(String) renderable.getProperty("cssClass"));
        
        root.addContent((String) renderable.getProperty("label"));
        root.setExpandWhenEmpty(true);
        
        return root;
	}

}
