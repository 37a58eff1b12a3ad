package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.LinkWidget;

/**
 * Tag whose default widget is a LinkWidget; without href the onclick is the link target.
 */
public class LinkTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new LinkWidget();
	}

}
