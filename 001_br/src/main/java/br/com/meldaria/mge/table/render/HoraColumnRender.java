/*
 * Renders a time cell either from a Date, through DateUtil's time pattern, or from an HHMM number.
 */
package br.com.meldaria.mge.table.render;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.mge.table.client.ColumnRenderer;

import java.util.Date;

/**
 * Shows a time as HH:mm; a number is read as HHMM (930 shows 09:30).
 */
public class HoraColumnRender implements ColumnRenderer {

	public String render(Object dataObject) {
		if (dataObject instanceof Date) {
			return DateUtil.dataFormat((Date) dataObject, DateUtil.HORA);
		}
		if (dataObject instanceof Number) {
			int hhmm = ((Number) dataObject).intValue();
			// intValue drops any fraction; 1830 shows 18:30, and 45 shows 00:45 because 45 / 100
			// is 0.
			return String.format("%02d:%02d", hhmm / 100, hhmm % 100);
		}
		return dataObject == null ? "" : dataObject.toString();
	}
}
