/*
 * Static screen widget that turns child rendering off and reports the component type staticScreen.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class StaticScreenWidget extends AbstractWidget{

	public StaticScreenWidget() {
		super();
		this.setRenderChilds(false);
	}
	
	@Override
	public String getComponentType() {
		return "staticScreen";
	}

}
