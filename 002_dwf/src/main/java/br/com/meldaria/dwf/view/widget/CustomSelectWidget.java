/*
 * Wraps a single TextEditWidget under the key "textEdit", sets the data type code "S" and reports
 * the component type "customSelect".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class CustomSelectWidget extends AbstractWidget
{

	public CustomSelectWidget()
	{

		TextEditWidget edit = new TextEditWidget();

		addComposite( "textEdit", edit, true );
		setDataType( "S" );
		
	}

	@Override
	public String getComponentType()
	{
		return "customSelect";
	}

}
