/*
 * Renders a plain div carrying the widget's id, inline style and style class, with optional
 * tabContent as its content.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

import com.meldaria.util.StringUtils;

public class DivRender implements WidgetRender {

   @Override
   public Element render(Renderable renderable) {
      Element div = new Element("div");
      div.setAttribute("id", (String) renderable.getProperty("id"));
      div.setAttribute("style", (String) renderable.getProperty("inLineStyle"));
      div.setAttribute("class", (String) renderable.getProperty("styleClass"));
      String tabContent = (String) renderable.getProperty("tabContent");
      // Before tabContent is added, its < and > characters are passed to StringUtils.replaceString
      // with the ${lt} and ${gt} tokens, and the edited buffer, not the original string, becomes
      // the content.
      if (tabContent != null){
         StringBuffer buffer = new StringBuffer(tabContent);
         StringUtils.replaceString("<",  "${lt}", buffer, true);
         StringUtils.replaceString(">",  "${gt}", buffer, true);

         div.addContent(buffer.toString());
      }

      return div;
   }
}
