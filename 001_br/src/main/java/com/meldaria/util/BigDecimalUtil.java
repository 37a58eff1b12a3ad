package com.meldaria.util;

import java.math.BigDecimal;

/**
 * Utilitários de BigDecimal.
 */
public class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? ZERO_VALUE : value;
	}

	/** Texto numérico (ponto decimal) para BigDecimal; null ou vazio voltam null. */
	public static BigDecimal valueOf(String value) {
		value = StringUtils.getEmptyAsNull(value);
		return value == null ? null : new BigDecimal(value.trim());
	}
}
