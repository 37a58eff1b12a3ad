/*
 * Turns off child rendering and reports the component type "menu".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class MenuWidget extends AbstractWidget
{

	public MenuWidget()
	{
		setRenderChilds( false );
	}

	@Override
	public String getComponentType()
	{
		return "menu";
	}

}
