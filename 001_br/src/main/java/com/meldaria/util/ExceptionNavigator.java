package com.meldaria.util;

/**
 * Navega pelas causas de uma exceção.
 */
public class ExceptionNavigator {

	/**
	 * A mensagem não vazia da causa mais profunda que tenha uma, ou null quando nenhuma tem.
	 */
	public static String getLastNotEmptyMessage(Throwable e) {
		Throwable found = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
			public boolean onNextCause(Throwable cause) {
				return StringUtils.getEmptyAsNull(cause.getMessage()) != null;
			}
		});
		return StringUtils.getEmptyAsNull(found.getMessage());
	}
}
