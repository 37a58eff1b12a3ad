/*
 * Keeps TextEditTag's tag behavior but renders a NavigatorGridBarWidget as the default widget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.NavigatorGridBarWidget;

public class NavigatorGridBarTag extends TextEditTag {

	/**
	 * @see br.com.meldaria.dwf.view.AbstractTag#getDefaultWidGet()
	 */
	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new NavigatorGridBarWidget();
	}

}
