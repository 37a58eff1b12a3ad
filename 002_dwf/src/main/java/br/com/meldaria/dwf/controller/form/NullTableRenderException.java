/*
 * Checked exception thrown when no table renderer is cached for a screen code.
 */
package br.com.meldaria.dwf.controller.form;

public class NullTableRenderException extends Exception {

	public NullTableRenderException(String msg) {
		super(msg);
	}
}
