/*
 * Renders an interest-and-fine type code as a label by comparing the toString form of a String or
 * BigDecimal: 1 gives Incluso, 2 gives Extra_Nota, other values and null give an empty string, and
 * other types throw.
 */
package br.com.meldaria.dwf.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

import java.math.BigDecimal;

public class TipoJurosMultaColumnRender implements ColumnRenderer {

	@Override
	public String render(Object dataObject) {
		if (dataObject == null) {
			return "";
		}
		if (dataObject instanceof String || dataObject instanceof BigDecimal) {
			// Since the match is on toString, a BigDecimal written as 1.0 does not match and
			// renders empty.
			if ("1".equals(dataObject.toString())) {
				return "Incluso";
			} else if ("2".equals(dataObject.toString())) {
				return "Extra_Nota";
			} else {
				return "";
			}
		}
		throw new IllegalArgumentException(
				"TipoJurosMultaColumnRender espera um tipo String ou BigDecimal mas recebeu "
						+ dataObject.getClass().getName());
	}

}
