/*
 * Declares a widget with no composites of its own, whose component type is always "script".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ScriptWidget extends AbstractWidget{

	public ScriptWidget() {
		super();
	}
	
	@Override
	public String getComponentType() {
		return "script";
	}

}
