/*
 * List of cube rows stored in an embedded database table, keyed by an index column. Appends go in
 * as batched INSERTs numbered from the current size. Reads load rows in blocks of BLOCK_SIZE and
 * keep only the current block in memory. Rows a caller changes in place are detected by comparing
 * the block with a snapshot when the block is swapped, and are kept in memory from then on. That
 * copy takes precedence over the database copy.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Linhas do cubo guardadas na tabela CUBE_TABLE da base embutida (modo cube.dataType=database),
 * lidas em blocos. Linha pega com get(i) e alterada pelo chamador guarda a alteração.
 */
public class CubeDBList extends AbstractList<Object[]> {

	/**
	 * Blocks start at multiples of this size, so index 2345 loads the block starting at 2000.
	 */
	private static final int BLOCK_SIZE = 1000;

	private final EmbeddedDataBaseConnector connector;
	private Connection connection;
	private String[] colLabels;
	private String[] colTypes;
	private Map<Integer, String> cache;
	/**
	 * Counts only rows added through this instance and starts at 0.
	 */
	private int size;

	/**
	 * A value of -1 together with a null block means nothing has been loaded yet.
	 */
	private int blockStart = -1;
	private Object[][] block;
	/**
	 * Shallow copies of each row of the current block, used to detect edits made through get.
	 */
	private Object[][] original;
	/**
	 * Keeps rows edited in place after their block was unloaded, by index.
	 */
	private final Map<Integer, Object[]> changedRows = new HashMap<>();

	public CubeDBList(EmbeddedDataBaseConnector connector) {
		this.connector = connector;
	}

	public void setColLabels(String[] colLabels) {
		this.colLabels = colLabels;
	}

	public void setColTypes(String[] colTypes) {
		this.colTypes = colTypes;
	}

	/**
	 * Textos longos chegam do servidor como chaves deste mapa.
	 */
	public void setCache(Map<Integer, String> cache) {
		this.cache = cache;
	}

	private Connection getConnection() {
		if (connection == null) {
			connection = connector.getConnection(connector.getCubeName());
		}
		return connection;
	}

	private static String quote(String label) {
		// Wraps the label in double quotes and doubles any inner ones, so a"b becomes "a""b".
		return "\"" + label.replace("\"", "\"\"") + "\"";
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean add(Object[] row) {
		return addAll(Collections.singletonList(row));
	}

	@Override
	public boolean addAll(Collection<? extends Object[]> rows) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(connector.getTableName()).append(" (");
		sql.append(quote(EmbeddedDataBaseConnector.COLUMN_INDEX));
		StringBuilder values = new StringBuilder("?");
		for (String label : colLabels) {
			sql.append(", ").append(quote(label));
			values.append(", ?");
		}
		sql.append(") VALUES (").append(values).append(")");
		try (PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
			// Rows are numbered on from the current size, so adding three rows to a list of 5
			// stores indexes 5, 6 and 7.
			int index = size;
			for (Object[] row : rows) {
				ps.setInt(1, index++);
				for (int c = 0; c < colLabels.length; c++) {
					Object value = row[c];
					// Integer values in String columns are keys into the text cache and are stored
					// as the text they map to; a missing key stores null.
					if (value instanceof Integer && cache != null && "java.lang.String".equals(colTypes[c])) {
						value = cache.get(value);
					}
					// Offset by two because parameter 1 is the index column.
					ps.setObject(c + 2, value);
				}
				ps.addBatch();
			}
			ps.executeBatch();
			// size moves forward only after the whole batch has run.
			size = index;
		} catch (SQLException e) {
			// SQLException is checked and List methods cannot declare it, so it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return !rows.isEmpty();
	}

	@Override
	public Object[] get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Linha " + index + " de " + size);
		}
		// A row edited in an earlier block wins over the stored copy.
		Object[] changed = changedRows.get(index);
		if (changed != null) {
			return changed;
		}
		if (block == null || index < blockStart || index >= blockStart + block.length) {
			loadBlock(index - index % BLOCK_SIZE);
		}
		// The row returned is the block's own array, so a caller's edits land in the block and are
		// compared at the next swap.
		return block[index - blockStart];
	}

	/**
	 * Antes de trocar o bloco, as linhas alteradas nele passam a valer no lugar das da base.
	 */
	private void loadBlock(int start) {
		// Any row that no longer matches its snapshot is moved into changedRows before the block
		// is dropped.
		if (block != null) {
			for (int i = 0; i < block.length; i++) {
				if (!Arrays.equals(block[i], original[i])) {
					changedRows.put(blockStart + i, block[i]);
				}
			}
		}
		// The last block can be shorter: with size 2345, the block starting at 2000 holds 345
		// rows.
		int count = Math.min(BLOCK_SIZE, size - start);
		Object[][] rows = new Object[count][];
		String sql = "SELECT * FROM " + connector.getTableName() + " WHERE " + quote(EmbeddedDataBaseConnector.COLUMN_INDEX)
				+ " BETWEEN ? AND ?";
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setInt(1, start);
			ps.setInt(2, start + count - 1);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[colLabels.length];
					for (int c = 0; c < row.length; c++) {
						// Data columns start at 2 because column 1 is the index.
						row[c] = rs.getObject(c + 2);
					}
					// Each row goes into the slot given by its stored index, not by the order the
					// query returns it.
					rows[rs.getInt(1) - start] = row;
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		block = rows;
		original = new Object[count][];
		for (int i = 0; i < count; i++) {
			// Snapshots are shallow clones, so edits that replace array elements are detected.
			original[i] = rows[i].clone();
		}
		blockStart = start;
	}
}
