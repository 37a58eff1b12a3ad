/*
 * Checked exception that Wizard throws, wrapping underlying failures through initCause.
 */
package br.com.meldaria.dwf.controller.wizard;

public class WizardException extends Exception {

	public WizardException(String msg) {
		super(msg);
	}

}
