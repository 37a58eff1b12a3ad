/*
 * A Swing table model that serves rows held as Object arrays, with the column count taken from the
 * headers and the row count taken from the list size when setData runs. getValueAt reads a cell
 * and, for columns whose index is a key in refIndexCache, turns an Integer code into a String
 * through stringCache. It then writes that String back into the row, so later reads skip the
 * lookup. Both the lookup and the cache assignment in setData are skipped only when
 * standalone.cube is "true" and cube.dataType is "database".
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.util.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class CubeTableModel extends AbstractTableModel {

	private List<Object[]> data;
	/**
	 * Only the keys are consulted, as column indices whose Integer cells are codes to be resolved;
	 * the values are never read here.
	 */
	private Map<Integer, Object> refIndexCache = null;
	/**
	 * Maps the Integer codes stored in coded columns to their display strings.
	 */
	private Map<Integer, String> stringCache = null;
	/**
	 * Fully qualified class names, one per column, resolved on each getColumnClass call.
	 */
	private String[] columnTypes;
	private String[] headers;
	/**
	 * Snapshots set by setData; setHeaders and later changes to the data list do not update them.
	 */
	private int columnCount;
	private int rowCount;

	/**
	 * Read once per instance, when the object is created, so later changes to the property have no
	 * effect on it.
	 */
	private boolean isStandaloneCube = "true".equals(System
			.getProperty("standalone.cube"));
	/**
	 * Defaults to "ram" when the property is absent, so this is true only if cube.dataType is set
	 * to "database".
	 */
	private boolean isDatabase = "database".equals(System.getProperty(
			"cube.dataType", "ram"));

	public CubeTableModel() {
		// Empty caches and rows with null headers give zero columns and zero rows.
		this(new HashMap<Integer, String>(), new ArrayList<Object[]>(), null, null, new HashMap<Integer, Object>());
	}

	public CubeTableModel(final Map<Integer, String> stringCache, final List<Object[]> data, final String[] headers,
			final String[] columnTypes, final Map<Integer, Object> refIndexCache) {
		setData(stringCache, data, headers, columnTypes, refIndexCache);
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		try {
			// For example "java.lang.Double" gives Double.class; an unknown name is rethrown
			// unchecked with the original exception kept as its cause.
			return Class.forName(this.columnTypes[columnIndex]);

		} catch (ClassNotFoundException e) {
			RuntimeException re = new RuntimeException(e.getMessage());
			re.initCause(e);
			throw re;
		}
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}

	@Override
	public String getColumnName(final int column) {
		// Bounds are checked against columnCount, the headers length captured by setData.
		if (column < 0 || column >= this.columnCount) {
			throw new IllegalStateException(String.format(
					I18nUtils.getString("messageIndiceColunaInvalido"), column));
		}

		return this.headers[column];
	}

	/**
	 * @return the columnTypes
	 */
	public String[] getColumnTypes() {
		return this.columnTypes;
	}

	/**
	 * @return the data
	 */
	public List<Object[]> getData() {
		return this.data;
	}

	/**
	 * @return the headers
	 */
	public String[] getHeaders() {
		return this.headers;
	}

	/**
	 * @return the refIndexCache
	 */
	public Map<Integer, Object> getRefIndexCache() {
		return this.refIndexCache;
	}

	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	/**
	 * @return the stringCache
	 */
	public Map<Integer, String> getStringCache() {
		return this.stringCache;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		// Column -1 yields null before any row validation.
		if (columnIndex == -1) {
			return null;
		}

		if (rowIndex < 0) {
			throw new IllegalArgumentException(String.format(
					I18nUtils.getString("messageIndiceLinhaInvalido"),
					rowIndex));
		} else if (rowIndex > (this.rowCount - 1)) {
			throw new IllegalArgumentException(String.format(
					I18nUtils.getString("messageIndiceLinhaAcimaMax"),
					rowIndex, this.rowCount));
		}

		Object[] row = null;

		if (this.data != null)
			row = this.data.get(rowIndex);

		if (columnIndex >= this.columnCount) {
			throw new IllegalArgumentException(String.format(
					I18nUtils.getString("messageIndiceLinhaAbaixoMax"),
					columnIndex, this.columnCount));
		}

		Object value = row[columnIndex];

		// Example: standalone.cube=true with cube.dataType=database makes this false, so the raw
		// stored value is returned unchanged.
		if (!this.isStandaloneCube || !this.isDatabase) {
			if ((value != null) && (value instanceof Integer) && this.refIndexCache.containsKey(columnIndex)) {
				Integer hash = (Integer) value;
				value = this.stringCache.get(hash);
				// Overwrites the code in the shared row array, so the data list given to setData
				// is changed; a code missing from stringCache is stored as null.
				row[columnIndex] = value;
			}
		}
		return (value);
	}

	/**
	 * @param columnTypes
	 *            the columnTypes to set
	 */
	public void setColumnTypes(final String[] columnTypes) {
		this.columnTypes = columnTypes;
	}

	/**
	 * @param stringCache
	 * @param data
	 *            the data to set
	 * @param headers
	 *            the headers to set
	 * @param columnTypes
	 *            the columnTypes to set
	 * @param refIndexCache
	 *            the refIndexCache to set
	 */
	public void setData(
		final Map<Integer, String> stringCache,
		final List<Object[]> data,
		final String[] headers,
		final String[] columnTypes,
		final Map<Integer, Object> refIndexCache) {
		
		// When the condition is false, the caches keep their previous values, which are null on a
		// new instance.
		if (!this.isStandaloneCube || !this.isDatabase) {
			this.stringCache = new HashMap<>();
			this.stringCache = stringCache;		
			this.refIndexCache = new HashMap<>();
			this.refIndexCache = refIndexCache;		
		}
		
		this.data = data;
		this.headers = headers;
		this.columnTypes = columnTypes;
		// Null headers give zero columns.
		this.columnCount = headers == null ? 0 : headers.length;
		// The data list must be non-null here.
		this.rowCount = data.size();		
	
	}

	public void setData(final CubeTableModel cubeTableModel) {
		// Adopts the other model's list, arrays and maps by reference, so both models share the
		// same rows and caches.
		setData(cubeTableModel.getStringCache(), cubeTableModel.getData(), cubeTableModel.getHeaders(), cubeTableModel.getColumnTypes(), cubeTableModel.getRefIndexCache());
	}

	/**
	 * @param headers
	 *            the headers to set
	 */
	public void setHeaders(final String[] headers) {
		// Does not update columnCount, which still reflects the headers given to setData.
		this.headers = headers;
	}

	/**
	 * @param refIndexCache
	 *            the refIndexCache to set
	 */
	public void setRefIndexCache(final Map<Integer, Object> refIndexCache) {
		this.refIndexCache = refIndexCache;
	}

	/**
	 * @param stringCache
	 *            the stringCache to set
	 */
	public void setStringCache(final Map<Integer, String> stringCache) {
		this.stringCache = stringCache;
	}
}
