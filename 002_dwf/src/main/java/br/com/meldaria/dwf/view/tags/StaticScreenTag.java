/*
 * Tag for a static screen that always shows both body and toolbar, and renders through a
 * StaticScreenWidget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.StaticScreenWidget;

public class StaticScreenTag extends AbstractTag {
	public StaticScreenTag() {
		// Both flags are set in the constructor, so every instance starts with body and toolbar
		// on.
		setShowBody(Boolean.TRUE);
		setShowToolBar(Boolean.TRUE);
	}

	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new StaticScreenWidget();
	}
}
