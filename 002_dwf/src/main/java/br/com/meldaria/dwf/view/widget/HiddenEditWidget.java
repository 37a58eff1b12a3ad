/*
 * Wraps a plain InputWidget under "input" and reports "hiddenEdit"; unlike ButtonWidget, it sets
 * no "type" property here.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class HiddenEditWidget extends AbstractWidget
{

	public HiddenEditWidget()
	{

		InputWidget input = new InputWidget();

		addComposite( "input", input, true );
		
	}

	@Override
	public String getComponentType()
	{
		return "hiddenEdit";
	}

}
