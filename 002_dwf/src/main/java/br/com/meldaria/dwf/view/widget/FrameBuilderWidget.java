/*
 * Turns off child rendering and reports the component type "frame".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class FrameBuilderWidget extends AbstractWidget
{

	public FrameBuilderWidget()
	{

		setRenderChilds( false );
		
	}

	@Override
	public String getComponentType()
	{
		return "frame";
	}

}
