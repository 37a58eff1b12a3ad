/*
 * Tree view widget with no composites of its own, whose component type is always treeView.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class TreeViewWidget extends AbstractWidget{

	public TreeViewWidget() {
		super();
	}
	
	@Override
	public String getComponentType() {
		return "treeView";
	}

}
