package br.com.meldaria.jape.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Linhas lidas de uma consulta, desligadas do ResultSet.
 */
public class RowSet extends ArrayList<RowSet.Row> {
	private static final long serialVersionUID = 1L;

	/**
	 * Lê as linhas do ResultSet, no máximo maxRows (menor que 1 = todas).
	 */
	public RowSet(ResultSet rs, int maxRows) throws SQLException {
		int colunas = rs.getMetaData().getColumnCount();
		while ((maxRows < 1 || size() < maxRows) && rs.next()) {
			Object[] valores = new Object[colunas];
			for (int i = 0; i < colunas; i++) {
				valores[i] = rs.getObject(i + 1);
			}
			add(new Row(valores));
		}
	}

	public static class Row implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final Object[] values;

		public Row(Object[] values) {
			this.values = values;
		}

		/**
		 * Valor da coluna (a partir de 0).
		 */
		public Object getObject(int index) {
			return values[index];
		}

		public String getString(int index) {
			return values[index] == null ? null : values[index].toString();
		}
	}
}
