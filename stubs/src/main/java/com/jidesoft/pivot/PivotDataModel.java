// Stands in for com.jidesoft.pivot.PivotDataModel of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Pivot of a TableModel: source rows left by the field filters are grouped by the row fields and
 * the column fields, and each data field is summarised per group. Rows and columns are keys in
 * ascending order; a subtotal follows each group of every row or column field but the last, and
 * grand totals come last (for column: the bottom row; for row: the right-hand columns).
 * calculate() fills the data table model and fires a structure change on it.
 */
public class PivotDataModel {
	private static final Comparator<List<Object>> KEY_ORDER = (a, b) -> {
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			int c = compareValues(a.get(i), b.get(i));
			if (c != 0) {
				return c;
			}
		}
		// a group's subtotal (the shorter key) comes after its members
		return b.size() - a.size();
	};

	private final TableModel source;
	private final List<PivotField> fields = new ArrayList<PivotField>();
	private boolean showGrandTotalForColumn;
	private boolean showGrandTotalForRow;
	int nextAreaIndex;
	boolean stale = true;

	private PivotField[] rowFields = new PivotField[0];
	private PivotField[] columnFields = new PivotField[0];
	private PivotField[] dataFields = new PivotField[0];
	private List<List<Object>> rowKeys = Collections.singletonList(Collections.emptyList());
	private List<List<Object>> columnKeys = Collections.singletonList(Collections.emptyList());
	private Object[][] values = new Object[1][1];

	private final AbstractTableModel dataTableModel = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			return rowKeys.size();
		}

		@Override
		public int getColumnCount() {
			return values[0].length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return values[rowIndex][columnIndex];
		}
	};

	public PivotDataModel(TableModel source) {
		this.source = source;
		initialize();
	}

	public TableModel getSource() {
		return source;
	}

	/** The pivot's cells: one row per row key, one column per column key and data field. */
	public AbstractTableModel getDataTableModel() {
		return dataTableModel;
	}

	/** Matches the fields to the source's columns by name, keeping the settings of known ones. */
	public void initialize() {
		Map<String, PivotField> known = new HashMap<String, PivotField>();
		for (PivotField field : fields) {
			known.putIfAbsent(field.getName(), field);
		}
		fields.clear();
		for (int i = 0; i < source.getColumnCount(); i++) {
			PivotField field = known.remove(source.getColumnName(i));
			if (field == null) {
				field = new PivotField(this, source.getColumnName(i), i);
			}
			field.modelIndex = i;
			fields.add(field);
		}
		stale = true;
	}

	/** Drops the computed summaries: the next fieldsUpdated() of the pane calculates them again. */
	public void resetDataFields() {
		stale = true;
	}

	public PivotField[] getFields() {
		return fields.toArray(new PivotField[0]);
	}

	public PivotField getField(String name) {
		for (PivotField field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public PivotField[] getRowFields() {
		return getFields(PivotField.AREA_ROW);
	}

	public PivotField[] getColumnFields() {
		return getFields(PivotField.AREA_COLUMN);
	}

	public PivotField[] getDataFields() {
		return getFields(PivotField.AREA_DATA);
	}

	/** The fields of one area in the order they were placed there. */
	PivotField[] getFields(int areaType) {
		return fields.stream().filter(f -> f.getAreaType() == areaType)
				.sorted(Comparator.comparingInt(f -> f.areaIndex)).toArray(PivotField[]::new);
	}

	public boolean isShowGrandTotalForColumn() {
		return showGrandTotalForColumn;
	}

	public void setShowGrandTotalForColumn(boolean show) {
		showGrandTotalForColumn = show;
		stale = true;
	}

	public boolean isShowGrandTotalForRow() {
		return showGrandTotalForRow;
	}

	public void setShowGrandTotalForRow(boolean show) {
		showGrandTotalForRow = show;
		stale = true;
	}

	ConverterContext getDefaultConverterContext(int modelIndex) {
		return null;
	}

	public void calculate() {
		PivotField[] rf = getRowFields();
		PivotField[] cf = getColumnFields();
		PivotField[] df = getDataFields();
		List<PivotField> filtered = new ArrayList<PivotField>();
		for (PivotField field : fields) {
			if (!field.hiddenValues.isEmpty()) {
				filtered.add(field);
			}
		}
		// source rows of every (row key, column key) pair, subtotal and grand total keys included
		Map<List<Object>, Map<List<Object>, List<Integer>>> cells = new HashMap<List<Object>, Map<List<Object>, List<Integer>>>();
		TreeSet<List<Object>> columnSet = new TreeSet<List<Object>>(KEY_ORDER);
		rows: for (int r = 0; r < source.getRowCount(); r++) {
			for (PivotField field : filtered) {
				if (field.hiddenValues.contains(String.valueOf(source.getValueAt(r, field.modelIndex)))) {
					continue rows;
				}
			}
			List<Object> rowKey = key(r, rf);
			List<Object> columnKey = key(r, cf);
			for (int i : levels(rf.length, showGrandTotalForColumn)) {
				Map<List<Object>, List<Integer>> line = cells.computeIfAbsent(rowKey.subList(0, i), k -> new HashMap<List<Object>, List<Integer>>());
				for (int j : levels(cf.length, showGrandTotalForRow)) {
					List<Object> cellKey = columnKey.subList(0, j);
					if (i == rf.length) {
						columnSet.add(cellKey);
					}
					line.computeIfAbsent(cellKey, k -> new ArrayList<Integer>()).add(r);
				}
			}
		}
		List<List<Object>> newRowKeys = new ArrayList<List<Object>>(cells.keySet());
		newRowKeys.sort(KEY_ORDER);
		List<List<Object>> newColumnKeys = new ArrayList<List<Object>>(columnSet);
		if (newRowKeys.isEmpty()) {
			newRowKeys.add(Collections.emptyList());
		}
		if (newColumnKeys.isEmpty()) {
			newColumnKeys.add(Collections.emptyList());
		}
		int width = Math.max(1, df.length);
		Object[][] newValues = new Object[newRowKeys.size()][newColumnKeys.size() * width];
		for (int i = 0; i < newRowKeys.size(); i++) {
			List<Object> rowKey = newRowKeys.get(i);
			Map<List<Object>, List<Integer>> line = cells.getOrDefault(rowKey, Collections.emptyMap());
			for (int j = 0; j < newColumnKeys.size(); j++) {
				List<Object> columnKey = newColumnKeys.get(j);
				List<Integer> rows = line.get(columnKey);
				if (rows == null) {
					continue;
				}
				int level = rowKey.size() == rf.length && columnKey.size() == cf.length ? 0
						: (rowKey.isEmpty() && rf.length > 0) || (columnKey.isEmpty() && cf.length > 0) ? 2 : 1;
				for (int d = 0; d < df.length; d++) {
					Object[] cellValues = new Object[rows.size()];
					for (int k = 0; k < cellValues.length; k++) {
						cellValues[k] = source.getValueAt(rows.get(k), df[d].modelIndex);
					}
					newValues[i][j * width + d] = df[d].summarize(cellValues, level);
				}
			}
		}
		rowFields = rf;
		columnFields = cf;
		dataFields = df;
		rowKeys = newRowKeys;
		columnKeys = newColumnKeys;
		values = newValues;
		stale = false;
		dataTableModel.fireTableStructureChanged();
	}

	private List<Object> key(int row, PivotField[] keyFields) {
		Object[] key = new Object[keyFields.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = source.getValueAt(row, keyFields[i].modelIndex);
		}
		return Arrays.asList(key);
	}

	/** Key lengths kept for n fields: the whole key, the subtotals, and 0 for the grand total. */
	private static int[] levels(int n, boolean grandTotal) {
		int[] levels = new int[n == 0 ? 1 : grandTotal ? n + 1 : n];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = n - i;
		}
		return levels;
	}

	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			@SuppressWarnings("unchecked")
			int c = ((Comparable<Object>) a).compareTo(b);
			return c;
		}
		return a.toString().compareTo(b.toString());
	}

	// what the pane and the export show, as computed by the last calculate()

	PivotField[] getShownRowFields() {
		return rowFields;
	}

	PivotField[] getShownDataFields() {
		return dataFields;
	}

	/** Rows of the column header: one per column field, and the data field names. */
	int getColumnHeaderRowCount() {
		return columnFields.length + (dataFields.length > 0 ? 1 : 0);
	}

	boolean isTotalRow(int row) {
		return rowKeys.get(row).size() < rowFields.length;
	}

	boolean isTotalColumn(int column) {
		return columnKeys.get(column / Math.max(1, dataFields.length)).size() < columnFields.length;
	}

	String getRowHeaderText(int row, int level) {
		return headerText(rowKeys, row, level, rowFields);
	}

	String getColumnHeaderText(int level, int column) {
		int width = Math.max(1, dataFields.length);
		if (level == columnFields.length) {
			return dataFields[column % width].getName();
		}
		// only the first column of each data field group shows its key
		return column % width == 0 ? headerText(columnKeys, column / width, level, columnFields) : "";
	}

	PivotField getDataField(int column) {
		return dataFields.length == 0 ? null : dataFields[column % dataFields.length];
	}

	/** A key's value at one level, blank where it repeats the previous key; totals get labels. */
	private static String headerText(List<List<Object>> keys, int index, int level, PivotField[] keyFields) {
		List<Object> key = keys.get(index);
		if (key.isEmpty()) {
			return level == 0 && keyFields.length > 0 ? "Total Geral" : "";
		}
		if (level >= key.size()) {
			return "";
		}
		String text = keyFields[level].format(key.get(level));
		if (key.size() < keyFields.length && level == key.size() - 1) {
			return text + " Total";
		}
		List<Object> previous = index > 0 ? keys.get(index - 1) : null;
		boolean repeated = previous != null && previous.size() > level && previous.subList(0, level + 1).equals(key.subList(0, level + 1));
		return repeated ? "" : text;
	}
}
