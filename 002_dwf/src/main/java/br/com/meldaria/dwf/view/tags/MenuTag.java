package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.MenuWidget;

/**
 * Tag whose default widget is a MenuWidget; its children are MenuItemTag items.
 */
public class MenuTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new MenuWidget();
	}

}
