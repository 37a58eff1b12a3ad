/*
 * Wraps a single TextEditWidget under the key "textEdit", sets the data type code "F" and reports
 * the component type "inputTextEdit".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class InputTextEditWidget extends AbstractWidget
{

	public InputTextEditWidget()
	{

		TextEditWidget edit = new TextEditWidget();

		addComposite( "textEdit", edit, true );
		setDataType( "F" );
		
	}

	@Override
	public String getComponentType()
	{
		return "inputTextEdit";
	}

}
