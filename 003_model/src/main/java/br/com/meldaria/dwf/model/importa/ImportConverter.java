/*
 * Converts one raw import value for a target field type: numeric text becomes BigDecimal, empty
 * text becomes null, collections and non-text values pass through, and text aimed at other types
 * is dropped.
 */
package br.com.meldaria.dwf.model.importa;

import java.math.BigDecimal;
import java.util.Collection;

public class ImportConverter {

	public static Object converter(Object value, Class type) {

		Object result = null;

		if (value == null) {
			return null;
		}

		if (type == BigDecimal.class) {
			if (!(value instanceof String)) {
				return value;
			}

			// An empty string leaves result null; "12.5" becomes BigDecimal 12.5.
			if (((String) value).length() > 0) {
				result = new BigDecimal((String) value);
			}

		} else if (type == String.class) {
			final String v = (String) value;

			if (v != null && v.length() == 0) {
				result = null;
			} else {
				result = v;
			}

		}
		else if (type == Collection.class) {
			result = value;
		}
		// texto para um tipo não tratado é descartado
		else if (value instanceof String) {
			result = null;
		} else {
			result = value;
		}

		return result;

	}
}
