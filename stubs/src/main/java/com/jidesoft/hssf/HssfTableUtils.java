// Stands in for com.jidesoft.hssf.HssfTableUtils of the commercial JIDE Grids (not served anywhere).
package com.jidesoft.hssf;

import javax.swing.JTable;

/** Excel export helpers, written with Apache POI. */
public class HssfTableUtils {

	/** Whether Apache POI is on the classpath. */
	public static boolean isHssfInstalled() {
		try {
			Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Turns a table cell into the value written to the sheet and the built-in format it gets. */
	public static class DefaultCellValueConverter {

		/** A POI built-in format index: 0 "General", 14 a date. */
		public int getDataFormat(JTable table, Object value, int rowIndex, int columnIndex) {
			return value instanceof java.util.Date ? 14 : 0;
		}

		public Object convert(JTable table, Object value, int rowIndex, int columnIndex) {
			return value;
		}
	}
}
