package br.com.meldaria.mge.table.mbean;

import br.com.meldaria.mge.table.client.TableFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of a table. getData and the row indexes see the rows the filter accepts, in the table's
 * order; a row's id comes from the RowIDBuilder, or is the row itself without one.
 */
public class TableData implements Serializable {

	private RowIDBuilder rowIDBuilder;

	private List allRows = new ArrayList();

	private List rows = new ArrayList();

	private TableFilter filter;

	public TableData() {
	}

	public TableData(RowIDBuilder rowIDBuilder) {
		this.rowIDBuilder = rowIDBuilder;
	}

	public void setData(Collection data) {
		allRows = new ArrayList(data);
		refreshData();
	}

	public List getData() {
		return rows;
	}

	/**
	 * Every row, the filter not applied.
	 */
	public List getAllData() {
		return allRows;
	}

	public TableFilter getFilter() {
		return filter;
	}

	public void setFilter(TableFilter filter) {
		this.filter = filter;
	}

	/**
	 * Applies the filter again.
	 */
	public void refreshData() {
		rows = new ArrayList();
		for (Iterator ite = allRows.iterator(); ite.hasNext();) {
			Object row = ite.next();
			if (filter == null || filter.isRowAcepted(row)) {
				rows.add(row);
			}
		}
	}

	public void sort(Comparator comparator) {
		Collections.sort(allRows, comparator);
		refreshData();
	}

	public int size() {
		return rows.size();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public Object getRowByIndex(int index) {
		return rows.get(index);
	}

	public Object getRowId(Object row) {
		return rowIDBuilder == null ? row : rowIDBuilder.build(row);
	}

	/**
	 * -1 when no shown row has that id.
	 */
	public int getRowIndexById(Object id) {
		for (int i = 0; i < rows.size(); i++) {
			if (id != null && id.equals(getRowId(rows.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	public void addRow(Object row) {
		allRows.add(row);
		refreshData();
	}

	/**
	 * Replaces the row with the same id.
	 */
	public void updateRow(Object row) {
		Object id = getRowId(row);
		for (int i = 0; i < allRows.size(); i++) {
			if (id != null && id.equals(getRowId(allRows.get(i)))) {
				allRows.set(i, row);
			}
		}
		refreshData();
	}

	public void removeById(Object id) {
		for (Iterator ite = allRows.iterator(); ite.hasNext();) {
			if (id != null && id.equals(getRowId(ite.next()))) {
				ite.remove();
			}
		}
		refreshData();
	}

	public void removeByIndex(int index) {
		Object row = rows.get(index);
		for (Iterator ite = allRows.iterator(); ite.hasNext();) {
			if (ite.next() == row) {
				ite.remove();
				break;
			}
		}
		refreshData();
	}
}
