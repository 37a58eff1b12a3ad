/*
 * Wraps a single TextEditWidget under the key "textEdit", sets the data type code "S" and reports
 * the component type "checkEdit".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class CheckEditWidget extends AbstractWidget
{

	public CheckEditWidget()
	{

		TextEditWidget edit = new TextEditWidget();

		addComposite( "textEdit", edit, true );
		setDataType( "S" );
		
	}

	@Override
	public String getComponentType()
	{
		return "checkEdit";
	}

}
