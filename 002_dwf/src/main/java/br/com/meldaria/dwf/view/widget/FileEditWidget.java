/*
 * Wraps a TextEditWidget under "textEdit" and reports "fileEdit"; unlike its sibling wrappers, it
 * sets no data type.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class FileEditWidget extends AbstractWidget
{

	public FileEditWidget()
	{

		TextEditWidget edit = new TextEditWidget();

		addComposite( "textEdit", edit, true );
		
	}

	@Override
	public String getComponentType()
	{
		return "fileEdit";
	}

}
