/*
 * Plain panel widget that switches child rendering off and always reports the component type
 * "panel".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class PanelWidget extends AbstractWidget{

	public PanelWidget() {
		super();
		this.setRenderChilds(false);
	}
	
	@Override
	public String getComponentType() {
		return "panel";
	}

}
