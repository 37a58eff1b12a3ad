// Stands in for com.jidesoft.pivot.Summary of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

/** A custom summary (PivotField summary type -1): reduces the values of one pivot cell to one. */
public interface Summary {
	String getName();

	Object getResult(Object[] values);
}
