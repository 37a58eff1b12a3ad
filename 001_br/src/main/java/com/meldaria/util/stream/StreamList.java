package com.meldaria.util.stream;

import java.util.ArrayList;

/**
 * Lista resultante das operações de StreamListUtils.
 */
public class StreamList<T> extends ArrayList<T> {

	/** Lista de inteiros, que sabe somar-se. */
	public static class OfInteger extends StreamList<Integer> {

		public Integer sum() {
			int sum = 0;
			for (Integer value : this) {
				sum += value == null ? 0 : value.intValue();
			}
			return Integer.valueOf(sum);
		}
	}
}
