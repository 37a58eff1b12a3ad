// Stands in for com.jidesoft.hssf.HssfPivotTableUtils of the commercial JIDE Pivot Grid (not served anywhere).
package com.jidesoft.hssf;

import com.jidesoft.pivot.PivotTablePane;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Writes a pivot pane to a sheet as shown: the column header rows (the row field names in the
 * last one), then each row header followed by its data cells. The pane's client property
 * "ExcelOutputFormat:" = "2007" writes the xlsx format (needs poi-ooxml), anything else xls.
 */
public class HssfPivotTableUtils {

	/** With append, the sheet is added to the workbook already in the file. */
	public static void export(PivotTablePane pane, String fileName, String sheetName, boolean append, HssfTableUtils.DefaultCellValueConverter converter) throws IOException {
		File file = new File(fileName);
		Workbook workbook = append && file.exists() ? read(file) : WorkbookFactory.create("2007".equals(pane.getClientProperty("ExcelOutputFormat:")));
		Sheet sheet = workbook.createSheet(sheetName);
		CellStyle bold = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setBold(true);
		bold.setFont(font);
		Map<Integer, CellStyle> styles = new HashMap<Integer, CellStyle>();
		JTable rowHeader = pane.getRowHeaderTable();
		JTable columnHeader = pane.getColumnHeaderTable();
		JTable data = pane.getDataTable();
		int left = rowHeader.getColumnCount();
		int top = columnHeader.getRowCount();
		for (int r = 0; r < top; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < columnHeader.getColumnCount(); c++) {
				text(row, left + c, columnHeader.getValueAt(r, c), bold);
			}
		}
		Row names = top > 0 ? sheet.getRow(top - 1) : sheet.createRow(0);
		for (int c = 0; c < left; c++) {
			text(names, c, rowHeader.getColumnName(c), bold);
		}
		int first = Math.max(top, 1);
		for (int r = 0; r < data.getRowCount(); r++) {
			Row row = sheet.createRow(first + r);
			for (int c = 0; c < left; c++) {
				text(row, c, rowHeader.getValueAt(r, c), bold);
			}
			for (int c = 0; c < data.getColumnCount(); c++) {
				Object value = data.getValueAt(r, c);
				int format = converter.getDataFormat(data, value, r, c);
				value = converter.convert(data, value, r, c);
				if (value == null) {
					continue;
				}
				Cell cell = row.createCell(left + c);
				if (value instanceof Number) {
					cell.setCellValue(((Number) value).doubleValue());
				} else if (value instanceof Date) {
					cell.setCellValue((Date) value);
				} else if (value instanceof Boolean) {
					cell.setCellValue((Boolean) value);
				} else {
					cell.setCellValue(value.toString());
				}
				cell.setCellStyle(styles.computeIfAbsent(format, f -> {
					CellStyle style = workbook.createCellStyle();
					style.setDataFormat(f.shortValue());
					return style;
				}));
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		workbook.close();
	}

	private static Workbook read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return WorkbookFactory.create(in);
		}
	}

	private static void text(Row row, int column, Object value, CellStyle style) {
		if (value != null && !"".equals(value)) {
			Cell cell = row.createCell(column);
			cell.setCellValue(value.toString());
			cell.setCellStyle(style);
		}
	}
}
