package com.meldaria.util;

/**
 * Conversões de valores embrulhados (Boolean, texto "S"/"N").
 */
public class WrapperUtils {

	/** Boolean como está; texto "S", "true" ou "1" é verdadeiro; o resto, inclusive null, é falso. */
	public static boolean getBooleanOrFalse(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return value != null && StringUtils.toBoolean(value.toString());
	}
}
