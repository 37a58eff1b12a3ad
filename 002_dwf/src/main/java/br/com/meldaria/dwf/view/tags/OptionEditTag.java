package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.OptionEditWidget;

/**
 * Tag whose default widget is an OptionEditWidget (one item of a combo); a checked item is selected.
 */
public class OptionEditTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new OptionEditWidget();
	}

	protected void afterPopulateProperties() {
		getWidget().setProperty("selected", checked);
	}
}
