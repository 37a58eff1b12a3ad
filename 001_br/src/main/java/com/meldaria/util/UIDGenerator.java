package com.meldaria.util;

import java.util.UUID;

/**
 * Gera identificadores únicos, só com letras e dígitos (servem também como nome de arquivo).
 */
public class UIDGenerator {

	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
