/*
 * Turns off child rendering and reports the component type "menuItem".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class MenuItemWidget extends AbstractWidget
{

	public MenuItemWidget()
	{
		setRenderChilds( false );
	}

	@Override
	public String getComponentType()
	{
		return "menuItem";
	}

}
