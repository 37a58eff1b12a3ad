/*
 * Adds a LabelWidget under "label" and a LinkWidget under "link" through the two-argument
 * addComposite, sets data type "S" and reports "fieldLink".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class FieldLinkWidget extends AbstractWidget
{

	public FieldLinkWidget()
	{

		addComposite( "label", new LabelWidget() );
		addComposite( "link", new LinkWidget() );
		setDataType( "S" );

	}

	@Override
	public String getComponentType()
	{
		return "fieldLink";
	}

}
