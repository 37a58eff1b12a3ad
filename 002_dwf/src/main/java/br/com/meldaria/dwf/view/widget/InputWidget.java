/*
 * Reports the component type "input" and adds no children.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class InputWidget extends AbstractWidget
{
	@Override
	public String getComponentType()
	{
		return "input";
	}
}
