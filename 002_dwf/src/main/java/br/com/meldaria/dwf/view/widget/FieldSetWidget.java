/*
 * Turns off child rendering and reports the component type "fieldSet".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class FieldSetWidget extends AbstractWidget
{

	public FieldSetWidget()
	{

		setRenderChilds( false );
		
	}

	@Override
	public String getComponentType()
	{
		return "fieldSet";
	}

}
