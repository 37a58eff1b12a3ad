/*
 * Builds a tree of UI controls from a view object and exposes its root.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.exceptions.FormException;

public interface UIComponentTree {
	public void initializeTree(Object view) throws FormException;
	public UIControl getRootElement();
}
