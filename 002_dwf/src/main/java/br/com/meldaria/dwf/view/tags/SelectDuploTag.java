/*
 * Tag with no settings of its own that renders through a SelectDuploWidget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.SelectDuploWidget;

public class SelectDuploTag extends AbstractTag {
	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new SelectDuploWidget();
	}
}
