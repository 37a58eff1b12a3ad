/*
 * Turns off child rendering, adds a LabelWidget under "label" through the two-argument
 * addComposite, sets data type code "S" and reports "comboEdit".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ComboEditWidget extends AbstractWidget
{

	public ComboEditWidget()
	{

		setRenderChilds( false );
		
		addComposite( "label", new LabelWidget() );
		
		setDataType( "S" );

	}

	
	@Override
	public String getComponentType()
	{
		return "comboEdit";
	}

}
