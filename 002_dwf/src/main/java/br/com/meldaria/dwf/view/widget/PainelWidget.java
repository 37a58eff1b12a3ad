/*
 * Panel widget with child rendering turned off whose component type comes from its "layout"
 * property and falls back to boxLayout.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.dwf.view.AbstractWidget;

public class PainelWidget extends AbstractWidget {
	public PainelWidget() {
		setRenderChilds(false);
	}

	@Override
	public String getComponentType() {
		String layoutDefault = "boxLayout";
		// A null or blank layout keeps the default, so "" gives boxLayout and "gridLayout" gives
		// gridLayout.
		if (!Validator.isBlankOrNull((String) getProperty("layout"))) {
			layoutDefault = (String) getProperty("layout");
		}
		return layoutDefault;
	}
}
