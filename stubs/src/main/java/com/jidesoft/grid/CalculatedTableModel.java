// Stands in for com.jidesoft.grid.CalculatedTableModel of the commercial JIDE Grids (not served anywhere).
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model whose columns are AbstractCalculatedColumns over the rows of an actual model.
 * Changes of the actual model are passed on as data changes.
 */
public class CalculatedTableModel extends AbstractTableModel {
	private final TableModel actualModel;
	private final List<AbstractCalculatedColumn> columns = new ArrayList<AbstractCalculatedColumn>();

	public CalculatedTableModel(TableModel actualModel) {
		this.actualModel = actualModel;
		actualModel.addTableModelListener(e -> fireTableDataChanged());
	}

	/** Adds one column per column of the actual model, passing its values through. */
	public void addAllColumns() {
		for (int i = 0; i < actualModel.getColumnCount(); i++) {
			final int index = i;
			addColumn(new AbstractCalculatedColumn(actualModel, actualModel.getColumnName(i), actualModel.getColumnClass(i)) {
				@Override
				public int[] getDependingColumns() {
					return new int[] { index };
				}

				@Override
				public Object getValueAt(int rowIndex) {
					return getActualModel().getValueAt(rowIndex, index);
				}
			});
		}
	}

	public void addColumn(AbstractCalculatedColumn column) {
		columns.add(column);
		fireTableStructureChanged();
	}

	public void removeColumn(AbstractCalculatedColumn column) {
		if (columns.remove(column)) {
			fireTableStructureChanged();
		}
	}

	public AbstractCalculatedColumn getCalculatedColumnAt(int columnIndex) {
		return columns.get(columnIndex);
	}

	@Override
	public int getRowCount() {
		return actualModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	/** The header value when one is set, otherwise the column's name. */
	@Override
	public String getColumnName(int columnIndex) {
		AbstractCalculatedColumn column = columns.get(columnIndex);
		return column.getHeaderValue() != null ? column.getHeaderValue().toString() : column.getName();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columns.get(columnIndex).getColumnClass();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		AbstractCalculatedColumn column = columns.get(columnIndex);
		Object value = column.getValueAt(rowIndex);
		return column.objectGrouper == null ? value : column.objectGrouper.getValue(value);
	}
}
