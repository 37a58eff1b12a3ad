package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.TextAreaWidget;

/**
 * Tag whose default widget is a TextAreaWidget.
 */
public class TextAreaTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new TextAreaWidget();
	}

}
