/*
 * Text-edit tag variant whose default widget is a new InputTextEditWidget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.InputTextEditWidget;

public class InputTextEditTag extends TextEditTag {

	protected AbstractWidget getDefaultWidGet() {
		return new InputTextEditWidget();
	}

}
