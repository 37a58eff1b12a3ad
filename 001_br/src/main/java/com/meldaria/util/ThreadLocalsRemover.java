package com.meldaria.util;

import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Limpa, ao fim de uma requisição, os ThreadLocals da thread corrente cujo ThreadLocal ou valor é de
 * classe dos pacotes informados: valores CleanableMap são esvaziados (e continuam na thread), os
 * demais são removidos. Lê o mapa interno de java.lang.Thread, o que no Java 9+ pede
 * --add-opens java.base/java.lang=ALL-UNNAMED; sem isso doClean não faz nada.
 */
public class ThreadLocalsRemover {

	/** Mapa que fica preso à thread e só é esvaziado na limpeza. */
	public static class CleanableMap extends HashMap {
	}

	private static Field threadLocalsField;
	private static Field tableField;
	private static Field valueField;

	static {
		try {
			Field threadLocals = Thread.class.getDeclaredField("threadLocals");
			threadLocals.setAccessible(true);
			tableField = Class.forName("java.lang.ThreadLocal$ThreadLocalMap").getDeclaredField("table");
			tableField.setAccessible(true);
			valueField = Class.forName("java.lang.ThreadLocal$ThreadLocalMap$Entry").getDeclaredField("value");
			valueField.setAccessible(true);
			threadLocalsField = threadLocals;
		} catch (Exception e) {
			// java.lang fechado: a limpeza fica desligada
		}
	}

	private final List<String> packagePrefixes = new ArrayList<String>();

	public void addPackagePrefix(String prefix) {
		packagePrefixes.add(prefix);
	}

	public void doClean() throws Exception {
		if (threadLocalsField == null) {
			return;
		}
		Object map = threadLocalsField.get(Thread.currentThread());
		Object table = map == null ? null : tableField.get(map);
		if (table == null) {
			return;
		}
		// junta antes de mexer, pois remove() reorganiza a tabela
		List<Object[]> found = new ArrayList<Object[]>();
		for (int i = 0; i < Array.getLength(table); i++) {
			Reference entry = (Reference) Array.get(table, i);
			Object threadLocal = entry == null ? null : entry.get();
			if (threadLocal != null) {
				Object value = valueField.get(entry);
				if (isFromPackages(threadLocal) || isFromPackages(value)) {
					found.add(new Object[] { threadLocal, value });
				}
			}
		}
		for (Object[] item : found) {
			if (item[1] instanceof CleanableMap) {
				((CleanableMap) item[1]).clear();
			} else {
				((ThreadLocal) item[0]).remove();
			}
		}
	}

	private boolean isFromPackages(Object obj) {
		if (obj == null) {
			return false;
		}
		String className = obj.getClass().getName();
		for (String prefix : packagePrefixes) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
