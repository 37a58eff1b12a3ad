/*
 * Wraps a single TextEditWidget under the key "textEdit", sets the data type code "D" and reports
 * the component type "dateEdit".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class DateEditWidget extends AbstractWidget
{

	public DateEditWidget()
	{

		TextEditWidget edit = new TextEditWidget();

		addComposite( "textEdit", edit, true );
		setDataType( "D" );
		
	}

	@Override
	public String getComponentType()
	{
		return "dateEdit";
	}

}
