/*
 * Turns off child rendering and adds a ScriptWidget under "script" and a NavigatorGridBarWidget
 * under "navigatorGrid", reporting the type "document".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class DocumentWidget extends AbstractWidget
{

	public DocumentWidget()
	{

		setRenderChilds( false );

		/**
		 * ScriptWidget. 
		 * id: script
		 */
		addComposite( "script", new ScriptWidget(), true );
		
		/**
		 * NavigatorGridBarWidget. 
		 * id: navigatorGrid
		 */
		addComposite("navigatorGrid", new NavigatorGridBarWidget(), true);

	}

	

	@Override
	public String getComponentType()
	{
		return "document";
	}

}
