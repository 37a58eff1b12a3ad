package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.MenuItemWidget;

/**
 * Tag whose default widget is a MenuItemWidget; the onclick of the control is the item action.
 */
public class MenuItemTag extends AbstractTag {

	protected AbstractWidget getDefaultWidGet() {
		return new MenuItemWidget();
	}

	protected void afterPopulateProperties() {
		getWidget().setProperty("action", onclick);
	}
}
