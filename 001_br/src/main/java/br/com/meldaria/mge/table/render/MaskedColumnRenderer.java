package br.com.meldaria.mge.table.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

/**
 * Shows a value through a mask "{nome}texto" or "{nome,d|e}texto": in the text, letters and digits
 * take the value's letters and digits in turn and other characters are kept. With "d" the value is
 * aligned to the right and padded with zeros ("{n,d}9.99.999" shows 123 as 0.00.123); otherwise it
 * fills from the left and the mask ends where the value does ("{c}99.999-9" shows 123 as 12.3).
 */
public class MaskedColumnRenderer implements ColumnRenderer {

	private String texto;

	private boolean direita;

	public MaskedColumnRenderer(String mask) {
		int fim = mask.indexOf('}');
		texto = mask.substring(fim + 1);
		direita = mask.substring(0, fim).toLowerCase().endsWith(",d");
	}

	public String render(Object dataObject) {
		if (dataObject == null) {
			return "";
		}
		String valor = new SimpleColumnRender().render(dataObject).replaceAll("[^\\p{L}\\p{N}]", "");
		int lugares = texto.replaceAll("[^\\p{L}\\p{N}]", "").length();
		if (direita) {
			StringBuffer pad = new StringBuffer();
			for (int i = valor.length(); i < lugares; i++) {
				pad.append('0');
			}
			valor = pad.append(valor).toString();
			valor = valor.substring(valor.length() - lugares);
		}
		StringBuffer buf = new StringBuffer();
		int pos = 0;
		for (int i = 0; i < texto.length() && pos < valor.length(); i++) {
			char c = texto.charAt(i);
			buf.append(Character.isLetterOrDigit(c) ? valor.charAt(pos++) : c);
		}
		return buf.toString();
	}
}
