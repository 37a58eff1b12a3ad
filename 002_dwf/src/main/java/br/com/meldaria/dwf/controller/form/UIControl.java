/*
 * Node in a UI control tree with parent and child links, its own type, child type and child
 * orientation.
 */
package br.com.meldaria.dwf.controller.form;

import java.util.Collection;

public interface UIControl {
	public void addChild(UIControl child);
	public int getChildsOrientation();
	public Collection getChilds();
	public int getChildsType();
	public UIControl getParent();
	public int getType();
	public void setParent(UIControl parent);
}
