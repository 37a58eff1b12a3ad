package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.RadioEditWidget;

/**
 * Tag whose default widget is a RadioEditWidget (one item of a radio group).
 */
public class RadioEditTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new RadioEditWidget();
	}

}
