/*
 * Text-edit tag variant whose default widget is a new DateTimeEditWidget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.DateTimeEditWidget;

public class DateTimeEditTag extends TextEditTag {

	protected AbstractWidget getDefaultWidGet() {
		return new DateTimeEditWidget();
	}

}
