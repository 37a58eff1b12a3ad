/*
 * Stores per-thread key/value maps grouped by namespace. Each thread gets its own outer map
 * through initialValue on first access, so values set on one thread are invisible to other
 * threads.
 */
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Propriedades da thread corrente, separadas por namespace.
 */
public class ThreadLocalProperty {

	private static final ThreadLocal<Map<String, Map<String, Object>>> properties = new ThreadLocal<Map<String, Map<String, Object>>>() {
		protected Map<String, Map<String, Object>> initialValue() {
			return new HashMap<String, Map<String, Object>>();
		}
	};

	public static void setProperty(String namespace, String key, Object value) {
		Map<String, Object> ns = properties.get().get(namespace);
		if (ns == null) {
			ns = new HashMap<String, Object>();
			properties.get().put(namespace, ns);
		}
		ns.put(key, value);
	}

	public static void removeProperty(String namespace, String key) {
		Map<String, Object> ns = properties.get().get(namespace);
		if (ns != null) {
			ns.remove(key);
			// An emptied namespace is removed, so the outer map does not keep empty inner maps.
			if (ns.isEmpty()) {
				properties.get().remove(namespace);
			}
		}
	}
}
