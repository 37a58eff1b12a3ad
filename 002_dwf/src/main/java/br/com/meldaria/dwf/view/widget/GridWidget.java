/*
 * Adds a NavigatorGridBarWidget under "navigatorGrid" with the flag true and reports the component
 * type "grid".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class GridWidget extends AbstractWidget
{
	
	public GridWidget()
	{
		/**
		 * NavigatorGridBarWidget. 
		 * id: navigatorGrid
		 */
		addComposite("navigatorGrid", new NavigatorGridBarWidget(), true); 
	}

	@Override
	public String getComponentType()
	{
		return "grid";
	}

}
