/*
 * A PainelTag that supplies a new TabsWidget as its default widget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.TabsWidget;

public class TabsTag extends PainelTag
{
    protected AbstractWidget getDefaultWidGet() 
	{
		return new TabsWidget();
	}
}
