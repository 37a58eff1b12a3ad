package com.meldaria.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Codificação Base64 (sem quebras de linha).
 */
public class Base64Impl {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String encode(byte[] data, int len) {
		return encode(Arrays.copyOf(data, len));
	}

	/** Ignora espaços e quebras de linha; null ou texto que não é Base64 voltam null. */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
