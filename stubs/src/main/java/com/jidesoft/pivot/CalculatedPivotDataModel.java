// Stands in for com.jidesoft.pivot.CalculatedPivotDataModel of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.CalculatedTableModel;

/** Pivot of a CalculatedTableModel: a field without its own converter context uses its column's. */
public class CalculatedPivotDataModel extends PivotDataModel {

	public CalculatedPivotDataModel(CalculatedTableModel source) {
		super(source);
	}

	@Override
	ConverterContext getDefaultConverterContext(int modelIndex) {
		return ((CalculatedTableModel) getSource()).getCalculatedColumnAt(modelIndex).getConverterContext();
	}

	/** This stand-in always calculates on the calling thread, which is what callers ask for (false). */
	public void setRunningCalculateSummary(boolean running) {
	}
}
