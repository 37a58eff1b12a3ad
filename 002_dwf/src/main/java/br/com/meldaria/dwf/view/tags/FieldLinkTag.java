package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.FieldLinkWidget;

/**
 * Tag whose default widget is a FieldLinkWidget (field shown as link).
 */
public class FieldLinkTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new FieldLinkWidget();
	}

}
