/*
 * Turns off child rendering and reports a component type taken from its own "layout" property,
 * with "fieldSet" as the fallback.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.dwf.view.AbstractWidget;

public class CheckGroupWidget extends AbstractWidget
{

	public CheckGroupWidget()
	{

		setRenderChilds( false );
		
	}

	@Override
	public String getComponentType()
	{
		// The "layout" property wins only when it is not blank or null; with layout "columns" the
		// result is "columns", and with no layout it is "fieldSet". The cast means a non-String
		// "layout" value throws ClassCastException.
		String layoutDefault = "fieldSet";
		
		if (!Validator.isBlankOrNull((String) this.getProperty("layout"))) {
			layoutDefault = (String) this.getProperty("layout");
		}
		
		return layoutDefault;
	}

}
