package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.CheckEditWidget;

/**
 * Tag whose default widget is a CheckEditWidget (field shown as check box).
 */
public class CheckEditTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new CheckEditWidget();
	}

}
