/*
 * Checked exception that carries only a message.
 */
package br.com.meldaria.dwf.controller.form;

public class PopulateFormException extends Exception {
	
	public PopulateFormException(String msg) {
		super(msg);
	}
}
