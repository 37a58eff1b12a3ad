/*
 * Renders a Date with DateUtil's date and time patterns joined by a space; other values show as
 * their text, and null shows as an empty string.
 */
package br.com.meldaria.mge.table.render;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.mge.table.client.ColumnRenderer;

import java.util.Date;

/**
 * Shows a date and time as dd/MM/yyyy HH:mm.
 */
public class DataHoraColumnRender implements ColumnRenderer {

	public String render(Object dataObject) {
		if (dataObject instanceof Date) {
			return DateUtil.dataFormat((Date) dataObject, DateUtil.DATA + " " + DateUtil.HORA);
		}
		return dataObject == null ? "" : dataObject.toString();
	}
}
