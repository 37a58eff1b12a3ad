/*
 * Composes a DateEditWidget under "dateEdit" and a TimeEditWidget under "timeEdit", then sets its
 * own data type code "H"; the date child keeps its own code "D".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class DateTimeEditWidget extends AbstractWidget
{

	public DateTimeEditWidget()
	{

		DateEditWidget dateEdit = new DateEditWidget();
		addComposite( "dateEdit", dateEdit, true );
		
		TimeEditWidget timeEdit = new TimeEditWidget();
		addComposite( "timeEdit", timeEdit, true );
		
		setDataType( "H" );
		
	}

	@Override
	public String getComponentType()
	{
		return "dateTimeEdit";
	}

}
