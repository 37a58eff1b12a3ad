/*
 * Renders a button by configuring the widget's "input" composite and wrapping its output in a div.
 * The widget's label becomes the input value, its title is copied, and cssClass becomes
 * buttonClass, defaulting to "button".
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

public class ButtonRender implements WidgetRender {
  public Element render(Renderable wc) {
    Element boxView = new Element("div");
    AbstractWidget buttonWidget = wc.getComposite("input");
    buttonWidget.setProperty("value", wc.getProperty("label"));

    String cssClass = (String) wc.getProperty("cssClass");
    buttonWidget.setProperty("buttonClass", cssClass == null ? "button" : cssClass);
    buttonWidget.setProperty("title", wc.getProperty("title"));

    boxView.addContent(buttonWidget.doRender());

    return boxView;
  }
}
