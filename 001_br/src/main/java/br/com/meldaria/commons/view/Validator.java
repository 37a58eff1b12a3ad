package br.com.meldaria.commons.view;

/**
 * Checks on values read from widget properties.
 */
public class Validator {

	public static boolean isBlankOrNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isTrue(Boolean value) {
		return Boolean.TRUE.equals(value);
	}
}
