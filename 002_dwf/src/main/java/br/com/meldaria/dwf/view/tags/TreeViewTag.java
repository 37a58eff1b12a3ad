/*
 * An AbstractTag with no properties of its own that supplies a new TreeViewWidget as its default
 * widget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.TreeViewWidget;

public class TreeViewTag extends AbstractTag
{
    protected AbstractWidget getDefaultWidGet()
	{
		return new TreeViewWidget();
	}
}
