/*
 * A tag with no attributes of its own that renders a DWFFilterWidget by default through the base
 * tag.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.DWFFilterWidget;


public class DWFFilterTag extends AbstractTag {


	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new DWFFilterWidget();
	}


}
