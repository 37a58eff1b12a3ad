/*
 * Calls the superclass constructor, turns off child rendering and reports the component type
 * "code".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class CodeWidget extends AbstractWidget
{
	
	public CodeWidget(){
		super();
		setRenderChilds( false );
	}
	
	@Override
	public String getComponentType()
	{
		return "code";
	}
}
