/*
 * Defines a calculated table column that shows each row's base-column value as a percentage of
 * that column's total and can be saved to and rebuilt from a calculatedColumn XML element. Create
 * it with the constructor or buildFromXML, then call initialize with the column names and models.
 * initialize resolves the base column index, creates the calculator, resets its total and adds the
 * column to the CalculatedTableModel. processDataRow must then be called once for each data row so
 * the total accumulates, and each cell value is computed from that total. remove takes the same
 * column back out.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.util.I18nUtils;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.AbstractCalculatedColumn;
import com.jidesoft.grid.CalculatedTableModel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalculatedColumnContext {
	
	private ColumnValueCalculator calculator;
	private String columnName;
	/**
	 * Stays -1 when the base column name is not among the column names given to initialize.
	 */
	private int baseColumnIndex;
	private String baseColumnName;
	private Class<?> dataClass;
	/**
	 * Kept so remove can take out exactly the column that initialize added.
	 */
	private AbstractCalculatedColumn colRef;

	public CalculatedColumnContext(String columnName, String baseColumnName,
			Class<?> dataClass) {
		this.columnName = columnName;
		this.baseColumnName = baseColumnName;
		this.dataClass = dataClass;
	}
	
	public void initialize(String[] columnNames, TableModel swingTableModel, CalculatedTableModel calculatedTableModel, ConverterContext converterContext){	
		baseColumnIndex = getColumnIndex(baseColumnName, columnNames);
		// The calculator is always a percent-of-total calculator, whatever the column's data
		// class.
		calculator = new PercentOfTotalCalculator(baseColumnName);
		colRef = new AbstractCalculatedColumn(swingTableModel, columnName, dataClass) {

			@Override
			public int[] getDependingColumns() {
				return new int[] { baseColumnIndex };
			}

			@Override
			public Object getValueAt(int rowIndex) {
				return calculator.calculate(getActualModel().getValueAt(
						rowIndex, baseColumnIndex));
			}

		};
		colRef.setConverterContext(converterContext);
		// Resets the running total to zero, so a second initialize starts accumulation again from
		// scratch.
		calculator.initialize(columnNames);
		calculatedTableModel.addColumn(colRef);
	}
	
	public void remove(CalculatedTableModel calculatedTableModel){
		calculatedTableModel.removeColumn(colRef);
	}
	
	/**
	 * Returns the first matching index or -1; for example "b" in ["a", "b", "b"] gives 1. cName
	 * must be non-null because equals is called on it.
	 */
	public static int getColumnIndex(String cName, String[] allColumnNames){
		int index = -1;
		for (int i = 0; i < allColumnNames.length; i++) {
			if(cName.equals(allColumnNames[i])){
				index = i;
				break;				
			}
		}
		return index;
	}
	
	/**
	 * Fails until initialize has created the calculator.
	 */
	public void processDataRow(Object[] dataRow){
		if(calculator == null){
			throw new IllegalStateException(I18nUtils.getString("messageContextoColunaNaoInicializado"));
		}
		calculator.processDataRow(dataRow);
	}
	
	/**
	 * Missing columnName or baseColumnName attributes become empty strings, and an unknown
	 * dataClass makes Class.forName throw.
	 */
	public static CalculatedColumnContext buildFromXML(Element columnElement) throws Exception{
		String columnName = columnElement.getAttribute("columnName");
		String baseColumnName = columnElement.getAttribute("baseColumnName");
		Class<?> dataClass = Class.forName(columnElement.getAttribute("dataClass"));
		return new CalculatedColumnContext(columnName, baseColumnName, dataClass);
	}
	
	/**
	 * Writes the same three attributes that buildFromXML reads, so the two round-trip.
	 */
	public Element buildElement(Document doc){
		Element config = doc.createElement("calculatedColumn");
		config.setAttribute("columnName",columnName);
		config.setAttribute("baseColumnName", baseColumnName);
		config.setAttribute("dataClass", dataClass.getName());
		return config;
	}

	public interface ColumnValueCalculator {
		Object calculate(Object baseColumnValue);
		void processDataRow(Object[] dataRow);
		void initialize(String[] columnNames);
	}
	
	/**
	 * Example: rows with 50 and 150 give a total of 200, so a cell holding 50 shows 50 × 100 / 200
	 * = 25, rounded half-up to 16 significant digits.
	 */
	private static class PercentOfTotalCalculator implements ColumnValueCalculator{
		private static final BigDecimal HUNDRED = new BigDecimal(100);
		private final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);
		private BigDecimal total;
		private String columnName;
		private int columnIndex;

		public PercentOfTotalCalculator(String columnName) {
			this.columnName = columnName;
		}

		@Override
		public Object calculate(Object baseColumnValue) {
			try {
				return convertValue(baseColumnValue).multiply(HUNDRED).divide(total, MATH_CTX);
			} catch (Exception e) {
				// se der um erro é porque o total ainda não foi informado ou é 0.
				return BigDecimal.ZERO;
			}
		}

		@Override
		public void initialize(String[] columnNames) {			
			total = BigDecimal.ZERO;
			columnIndex = getColumnIndex(columnName, columnNames);
		}

		@Override
		public void processDataRow(Object[] dataRow) {			
			// Rows shorter than the column, an unknown column, and non-numeric values all leave
			// the total unchanged.
			if(dataRow.length > columnIndex && columnIndex > -1){
				Object value = dataRow[columnIndex];
				if(value instanceof Number){
					total = total.add(convertValue(value));
				}
			}
		}
		
		private BigDecimal convertValue(Object value){
			BigDecimal converted = BigDecimal.ZERO;
			if(value instanceof BigDecimal){
				converted = (BigDecimal) value;
			} else if (value instanceof Number){
				// Numbers other than BigDecimal go through their double value, so Integer 3
				// becomes 3.0; anything that is not a Number counts as zero.
				converted = BigDecimal.valueOf(((Number) value).doubleValue());
			}
			return converted;
		}
		
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public String getBaseColumnName() {
		return baseColumnName;
	}
}
