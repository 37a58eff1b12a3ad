/*
 * Reports the component type "link" and adds no children.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class LinkWidget extends AbstractWidget
{

	@Override
	public String getComponentType()
	{
		return "link";
	}

}
