/*
 * Reports the component type "form" and adds no children.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class FormWidget extends AbstractWidget
{
	@Override
	public String getComponentType()
	{
		return "form";
	}
}
