package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.HiddenEditWidget;

/**
 * Tag whose default widget is a HiddenEditWidget (hidden input, e.g. the screen status).
 */
public class HiddenEditTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new HiddenEditWidget();
	}

}
