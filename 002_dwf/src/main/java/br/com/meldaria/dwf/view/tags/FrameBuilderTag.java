/*
 * Tag with no attributes of its own that renders through a new FrameBuilderWidget by default.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.FrameBuilderWidget;

public class FrameBuilderTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new FrameBuilderWidget();
	}

}
