/*
 * Maps a one-letter origin code to its table label: P, E and F give Pessoal, Estoque and
 * Financeiro; null and any other string give an empty string, and any non-String value throws
 * IllegalArgumentException.
 */
package br.com.meldaria.dwf.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

public class OrigemColumnRender implements ColumnRenderer {

	@Override
	public String render(Object dataObject) {
		if (dataObject == null) {
			return "";
		}
		if (dataObject instanceof String) {
			if ("P".equals(dataObject)) {
				return "Pessoal";
			} else if ("E".equals(dataObject)) {
				return "Estoque";
			} else if ("F".equals(dataObject)) {
				return "Financeiro";
			}
			return "";
		}
		
		throw new IllegalArgumentException(
				"TipoOrigemColumnRender espera um tipo String mas recebeu "
						+ dataObject.getClass().getName());
		
	}

}
