/*
 * Radio group widget that switches child rendering off and reports its component type as fieldSet.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class RadioGroupWidget extends AbstractWidget{

	public RadioGroupWidget() {
		super();
		this.setRenderChilds(false);
	}
	
	@Override
	public String getComponentType() {
		return "fieldSet";
	}

}
