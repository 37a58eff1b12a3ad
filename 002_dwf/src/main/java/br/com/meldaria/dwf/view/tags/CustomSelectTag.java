/*
 * A text edit tag whose only change is that it renders a CustomSelectWidget by default.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.CustomSelectWidget;

public class CustomSelectTag extends TextEditTag {

	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new CustomSelectWidget();
	}
}
