/*
 * Reports the component type "div" and adds no children.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class DivWidget extends AbstractWidget
{
	@Override
	public String getComponentType()
	{
		return "div";
	}
}
