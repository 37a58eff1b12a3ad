// Stands in for com.jidesoft.grid.AbstractCalculatedColumn of the commercial JIDE Grids (not served anywhere).
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grouper.ObjectGrouper;

import javax.swing.table.TableModel;

/**
 * One column of a CalculatedTableModel, computed from the rows of the actual model. When a grouper
 * is set, CalculatedTableModel hands out grouper.getValue of the computed value.
 */
public abstract class AbstractCalculatedColumn {
	private final TableModel actualModel;
	private final String name;
	private Class<?> columnClass;
	private Object headerValue;
	private ConverterContext converterContext;
	ObjectGrouper objectGrouper;

	public AbstractCalculatedColumn(TableModel actualModel, String name, Class<?> columnClass) {
		this.actualModel = actualModel;
		this.name = name;
		this.columnClass = columnClass;
	}

	/** Model indexes of the actual model's columns this column reads. */
	public abstract int[] getDependingColumns();

	public abstract Object getValueAt(int rowIndex);

	public TableModel getActualModel() {
		return actualModel;
	}

	public String getName() {
		return name;
	}

	public Class<?> getColumnClass() {
		return columnClass;
	}

	public void setColumnClass(Class<?> columnClass) {
		this.columnClass = columnClass;
	}

	public Object getHeaderValue() {
		return headerValue;
	}

	public void setHeaderValue(Object headerValue) {
		this.headerValue = headerValue;
	}

	public ConverterContext getConverterContext() {
		return converterContext;
	}

	public void setConverterContext(ConverterContext converterContext) {
		this.converterContext = converterContext;
	}

	public void setObjectGrouper(ObjectGrouper objectGrouper) {
		this.objectGrouper = objectGrouper;
	}
}
