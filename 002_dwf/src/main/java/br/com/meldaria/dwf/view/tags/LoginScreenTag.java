/*
 * Supplies the login screen tag; its only own behavior is giving the AbstractTag base a new
 * LoginScreenWidget as the default widget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.LoginScreenWidget;

/**
 * @see br.com.meldaria.dwf.view.AbstractTag#getDefaultWidGet()
 */
public class LoginScreenTag extends AbstractTag {

	/**
	 * @see br.com.meldaria.dwf.view.AbstractTag#getDefaultWidGet()
	 */
	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new LoginScreenWidget();
	}
}
