/*
 * Builds a button out of one InputWidget child, added under the key "input" with its "type"
 * property set to "button", and reports the component type "button".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ButtonWidget extends AbstractWidget
{
	
	public ButtonWidget()
	{
		
		InputWidget input = new InputWidget();
		// The property is set before the child is passed to addComposite, so the input already
		// carries it when it is added.
		input.setProperty( "type", "button" );
		
		addComposite( "input", input, true );
		
	}

	@Override
	public String getComponentType()
	{
		return "button";
	}

}
