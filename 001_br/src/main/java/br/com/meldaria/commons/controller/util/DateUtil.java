package br.com.meldaria.commons.controller.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates as text in the patterns the screens show.
 */
public class DateUtil {
	public static final String DATA = "dd/MM/yyyy";
	public static final String HORA = "HH:mm";
	public static final String DATAHORA = "dd/MM/yyyy HH:mm:ss";

	/**
	 * An absent date gives an empty text.
	 */
	public static String dataFormat(Date data, String formato) {
		if (data == null) {
			return "";
		}
		return new SimpleDateFormat(formato).format(data);
	}
}
