/*
 * Callback that copies one named property value onto a pivot field.
 */
package br.com.meldaria.dwf.view.applets.cube;

import com.jidesoft.pivot.PivotField;

public interface FieldPropertyProcessor
{
	public void process(PivotField field, Object value);
	
	public String getName();
}
