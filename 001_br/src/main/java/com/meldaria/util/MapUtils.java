/*
 * Returns a new LinkedHashMap holding the given map's entries reordered by value through the
 * caller's comparator, leaving the input map unchanged.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilitários de Map.
 */
public class MapUtils {

	/** Cópia do mapa na ordem dos valores dada pelo comparador. */
	public static Map sortByValue(Map map, final Comparator comparator) {
		List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry>() {
			public int compare(Map.Entry e1, Map.Entry e2) {
				return comparator.compare(e1.getValue(), e2.getValue());
			}
		});
		// Insertion order is iteration order here; Collections.sort is stable, so equal values
		// keep the source map's order.
		Map sorted = new LinkedHashMap();
		for (Map.Entry entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}
}
