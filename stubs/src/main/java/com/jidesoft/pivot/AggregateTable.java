// Stands in for com.jidesoft.pivot.AggregateTable of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table of the rows of a model grouped by some of its columns: those come first, rows are
 * sorted by them, and a value equal to the one above it in the same group is left blank.
 */
public class AggregateTable extends JTable {
	private int aggregatedCount;

	public AggregateTable(TableModel model) {
		super(model);
	}

	/** Groups by the named columns, outermost first; names the model lacks are skipped. */
	public void aggregate(String[] columnNames) {
		List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>();
		for (String name : columnNames) {
			for (int m = 0; m < getModel().getColumnCount(); m++) {
				if (getModel().getColumnName(m).equals(name)) {
					moveColumn(convertColumnIndexToView(m), keys.size());
					keys.add(new RowSorter.SortKey(m, SortOrder.ASCENDING));
					break;
				}
			}
		}
		aggregatedCount = keys.size();
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(getModel());
		sorter.setSortKeys(keys);
		setRowSorter(sorter);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		if (column < aggregatedCount && row > 0) {
			for (int c = 0; c <= column; c++) {
				if (!Objects.equals(super.getValueAt(row, c), super.getValueAt(row - 1, c))) {
					return value;
				}
			}
			return null;
		}
		return value;
	}
}
