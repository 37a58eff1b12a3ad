package br.com.meldaria.mge.table.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The column setup of one table: every column, the shown ones first in their order.
 */
public class TableSetup implements Serializable {

	private String tableName;

	private Collection columnSetup;

	public TableSetup(String tableName, Collection columnSetup) {
		this.tableName = tableName;
		this.columnSetup = columnSetup;
	}

	public String getTableName() {
		return tableName;
	}

	public Collection getColumnSetup() {
		return columnSetup;
	}

	/**
	 * The given columns are shown in this order; the columns left out are kept, hidden, after them.
	 */
	public void setColumnSetup(Collection columns) {
		Collection novo = new ArrayList(columns);
		Set nomes = new HashSet();
		for (Object o : columns) {
			nomes.add(((ColumnSetup) o).getName());
		}
		for (Object o : columnSetup) {
			ColumnSetup c = (ColumnSetup) o;
			if (!nomes.contains(c.getName())) {
				c.setSelected(false);
				novo.add(c);
			}
		}
		columnSetup = novo;
	}
}
