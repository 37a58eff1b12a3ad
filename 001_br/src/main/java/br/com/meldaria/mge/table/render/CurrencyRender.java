/*
 * Formats a column value as a number with the pattern given to the constructor and Brazilian
 * separators, parsing values that are not Numbers first.
 */
package br.com.meldaria.mge.table.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shows a number with a DecimalFormat pattern in the Brazilian style (1.234,56).
 */
public class CurrencyRender implements ColumnRenderer {

	private String pattern;

	public CurrencyRender(String pattern) {
		this.pattern = pattern;
	}

	public String render(Object dataObject) {
		if (dataObject == null) {
			return "";
		}
		Object valor = dataObject;
		if (!(valor instanceof Number)) {
			try {
				// A String such as " 12.50 " is trimmed and parsed, but "12,50" makes BigDecimal
				// throw, so it is shown as given.
				valor = new BigDecimal(valor.toString().trim());
			} catch (NumberFormatException e) {
				return dataObject.toString();
			}
		}
		return new DecimalFormat(pattern, new DecimalFormatSymbols(new Locale("pt", "BR"))).format(valor);
	}
}
