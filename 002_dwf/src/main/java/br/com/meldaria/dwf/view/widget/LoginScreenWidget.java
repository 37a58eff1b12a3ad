/*
 * Turns off child rendering and adds a FieldSetWidget, two TextEditWidgets ("nome" and "senha")
 * and a ButtonWidget through the two-argument addComposite, reporting "loginScreen".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class LoginScreenWidget extends AbstractWidget
{

	public LoginScreenWidget()
	{
		setRenderChilds( false );
		addComposite( "container", new FieldSetWidget() );
		addComposite( "nome", new TextEditWidget() );
		addComposite( "senha", new TextEditWidget() );
		addComposite( "entrar", new ButtonWidget() );
	}

	@Override
	public String getComponentType()
	{
		return "loginScreen";
	}

}
