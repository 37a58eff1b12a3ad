/*
 * Single tab widget that disables child rendering and always returns the component type tab.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class TabWidget extends AbstractWidget{

	public TabWidget() {
		super();
		this.setRenderChilds(false);
	}
	
	@Override
	public String getComponentType() {
		return "tab";
	}

}
