/*
 * Checked exception holding only a message; it is the base for filter errors such as a missing
 * parameter.
 */
package br.com.meldaria.dwf.controller;

public class FiltroException extends Exception {

	public FiltroException(String msg) {
		super(msg);
	}

}
