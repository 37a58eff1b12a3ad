/*
 * Renders a hidden input by taking the "input" composite, setting its type property to "hidden"
 * and returning that widget's own rendering.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.widget.InputWidget;

public class HiddenEditRender implements WidgetRender {

	public Element render(Renderable renderable) {

		InputWidget inputWidget = (InputWidget) renderable.getComposite("input");
		inputWidget.setProperty("type", "hidden");

		return inputWidget.doRender();
	}

}
