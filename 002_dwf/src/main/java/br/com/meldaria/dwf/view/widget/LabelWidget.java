/*
 * Reports the component type "label" and stores a "finalizador" property, which the constructor
 * sets to ":" by default.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class LabelWidget extends AbstractWidget
{

	public LabelWidget()
	{

		setFinalizador( ":" );
		
	}

	@Override
	public String getComponentType()
	{
		return "label";
	}

	/**
	 * Writes straight to the "finalizador" property, so calling it after construction replaces the
	 * default ":".
	 */
	public void setFinalizador( String finalizador )
	{
		setProperty( "finalizador", finalizador );
	}

}
