/*
 * Tab container widget that disables child rendering and always returns the component type tabs.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class TabsWidget extends AbstractWidget{

	public TabsWidget() {
		super();
		this.setRenderChilds(false);
	}
	
	@Override
	public String getComponentType() {
		return "tabs";
	}

}
