/*
 * Grid tag whose default widget is a new GridWidget, with all other behaviour inherited.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.GridWidget;

public class GridTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new GridWidget();
	}

}
