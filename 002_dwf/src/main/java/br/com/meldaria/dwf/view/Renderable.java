/*
 * Widget tree contract that renderers query for properties, child widgets and composites looked up
 * by id.
 */
package br.com.meldaria.dwf.view;

import java.io.Serializable;
import java.util.Collection;

public interface Renderable extends Serializable {
	public Object getProperty(String propName);
	public Collection getChilds();
	public AbstractWidget getComposite(String compId);
}
