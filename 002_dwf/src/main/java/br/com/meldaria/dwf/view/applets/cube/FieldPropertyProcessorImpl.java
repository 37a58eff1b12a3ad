/*
 * Applies a single named property to a JIDE PivotField. The name passed to the constructor chooses
 * the behaviour, and process does nothing when the value is null. Names other than "hint" or
 * "sumType", and any sumType value other than "count", are ignored.
 */
package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.pivot.PivotField;

public class FieldPropertyProcessorImpl implements FieldPropertyProcessor
{
	public static final String HINT_PROPERTY_NAME = "hint";
	public static final String SUM_TYPE_PROPERTY_NAME = "sumType";
	
	private String propertyName;
	
	public FieldPropertyProcessorImpl(String propertyName)
	{
		this.propertyName = propertyName;
	}

	@Override
	public String getName()
	{
		return propertyName;
	}

	@Override
	public void process(PivotField field, Object value)
	{
		if(value != null)
		{
			if(HINT_PROPERTY_NAME.equals(propertyName))
			{
				// A hint value must be a String, because this cast fails on any other type.
				field.setDescription((String) value);
			}
			
			else if(SUM_TYPE_PROPERTY_NAME.equals(propertyName) && value.equals("count"))
			{
				// Sets subtotals, grand totals and cell summaries all to count, so every level of
				// the pivot counts instead of using its default summary.
				field.setSubtotalType(PivotField.SUMMARY_COUNT);
				field.setGrandTotalSummaryType(PivotField.SUMMARY_COUNT);
				field.setSummaryType(PivotField.SUMMARY_COUNT);
			}
		}
	}
}
