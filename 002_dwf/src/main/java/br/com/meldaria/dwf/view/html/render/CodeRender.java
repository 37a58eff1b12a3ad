/*
 * Emits a div that carries the widget's id and holds its "codeBody" property as the div's text; no
 * other attributes or children are added.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

public class CodeRender implements WidgetRender {

  public Element render(Renderable wc) {
    Element root = new Element("div");
    root.setAttribute("id", (String)wc.getProperty("id"));
    root.setText((String)wc.getProperty("codeBody"));
    
    return root;
  }

}
