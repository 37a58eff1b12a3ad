/*
 * Text-edit tag variant whose default widget is a new DateEditWidget; everything else comes from
 * TextEditTag.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.DateEditWidget;

public class DateEditTag extends TextEditTag {

	private Integer size = new Integer(10);
	private String style = null;

	protected AbstractWidget getDefaultWidGet() {
		return new DateEditWidget();
	}

}
