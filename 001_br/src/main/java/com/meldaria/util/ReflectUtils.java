package com.meldaria.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utilitários sobre coleções de objetos.
 */
public class ReflectUtils {

	/** Gera a chave de um item da coleção. */
	public static interface KeyBuilder {
		Object build(Object item);
	}

	/** Mapa chave gerada -> item; com chaves repetidas fica o último item. */
	public static Map buildMapFromCollection(Collection items, KeyBuilder keyBuilder) {
		Map map = new HashMap();
		for (Iterator ite = items.iterator(); ite.hasNext();) {
			Object item = ite.next();
			map.put(keyBuilder.build(item), item);
		}
		return map;
	}
}
