package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.LabelWidget;

/**
 * Tag whose default widget is a LabelWidget; the tag label is the caption.
 */
public class LabelTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new LabelWidget();
	}

	protected void afterPopulateProperties() {
		getWidget().setProperty("caption", label);
	}
}
