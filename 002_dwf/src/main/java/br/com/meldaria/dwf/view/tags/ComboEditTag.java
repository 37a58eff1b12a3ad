package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ComboEditWidget;

/**
 * Tag whose default widget is a ComboEditWidget (field shown as combo; items are OptionEditTag children).
 */
public class ComboEditTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new ComboEditWidget();
	}

}
