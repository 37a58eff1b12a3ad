/*
 * Turns any column value into plain display text; ColumnElement falls back to it when no renderer
 * is set.
 */
package br.com.meldaria.mge.table.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

import java.math.BigDecimal;

/**
 * Shows the value as plain text; null shows nothing.
 */
public class SimpleColumnRender implements ColumnRenderer {

	public String render(Object dataObject) {
		if (dataObject == null) {
			return "";
		}
		if (dataObject instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so new BigDecimal("1E+3") shows as 1000, not
			// 1E+3.
			return ((BigDecimal) dataObject).toPlainString();
		}
		if (dataObject instanceof char[]) {
			return new String((char[]) dataObject);
		}
		return dataObject.toString();
	}
}
