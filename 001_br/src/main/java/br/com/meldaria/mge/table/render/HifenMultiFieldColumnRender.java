package br.com.meldaria.mge.table.render;

import br.com.meldaria.mge.table.client.ColumnRenderer;

/**
 * Shows the values of a column of several fields ("CODPARC,Parceiro.NOMEPARC") joined by " - ",
 * leaving out the empty ones.
 */
public class HifenMultiFieldColumnRender implements ColumnRenderer {

	private SimpleColumnRender simple = new SimpleColumnRender();

	public String render(Object dataObject) {
		if (!(dataObject instanceof Object[])) {
			return simple.render(dataObject);
		}
		StringBuffer buf = new StringBuffer();
		Object[] valores = (Object[]) dataObject;
		for (int i = 0; i < valores.length; i++) {
			String s = simple.render(valores[i]);
			if (s.length() > 0) {
				if (buf.length() > 0) {
					buf.append(" - ");
				}
				buf.append(s);
			}
		}
		return buf.toString();
	}
}
