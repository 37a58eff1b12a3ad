/*
 * Converts one Renderable widget into an XML Element through render.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.commons.xml.Element;

import java.io.Serializable;

public interface WidgetRender extends Serializable {
	public Element render(Renderable widget);
}
