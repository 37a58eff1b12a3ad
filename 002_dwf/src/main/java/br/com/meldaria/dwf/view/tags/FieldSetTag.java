/*
 * Panel tag variant that renders through a FieldSetWidget, keeping PainelTag's attributes and
 * behaviour.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.FieldSetWidget;

public class FieldSetTag extends PainelTag {

	protected AbstractWidget getDefaultWidGet() {
		return new FieldSetWidget();
	}

}
