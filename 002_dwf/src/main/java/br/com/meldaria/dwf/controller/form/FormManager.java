/*
 * Contract that takes a component tree and writes a generated view to a Writer; either step may
 * fail with FormException.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.exceptions.FormException;

import java.io.Serializable;
import java.io.Writer;

public interface FormManager extends Serializable {
	public void setComponentTree(UIComponentTree uiComponentTree) throws FormException;
	public void generateView(Writer writer) throws FormException;
}
