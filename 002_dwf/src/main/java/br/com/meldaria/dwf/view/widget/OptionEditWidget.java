/*
 * Declares a widget with no composites of its own, whose component type is "option".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class OptionEditWidget extends AbstractWidget{

	public OptionEditWidget() {
		super();
	}
	
	@Override
	public String getComponentType() {
		return "option";
	}

}
