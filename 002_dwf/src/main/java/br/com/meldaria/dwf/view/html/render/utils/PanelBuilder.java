/*
 * Fetches the named composite and sets its orientation, defaulting to "V" when none is given;
 * get() hands back the configured widget.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;

public class PanelBuilder {

	private AbstractWidget panel;

	public PanelBuilder(Renderable renderable, String composite,
			String orientation) {

		AbstractWidget widget = UtilRender.getComposite(renderable, composite);
		widget.setProperty("orientation", orientation != null ? orientation:"V");
		panel = widget;

	}

	public PanelBuilder(Renderable renderable, String composite) {
		this(renderable, composite, null);
	}

	public AbstractWidget get() throws Exception {
		if (panel == null) {
			throw new Exception("Painel não iniciado!");
		}

		return panel;
	}
}
