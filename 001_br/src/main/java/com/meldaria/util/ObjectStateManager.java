/*
 * Takes a reflective snapshot of a RecoverableState's declared fields into a map that is handed to
 * its own save(), and restore writes the values from getState() back into those fields. A field
 * holding another RecoverableState is snapshotted recursively into that object. The parent map
 * then stores the RecoverableState.class marker in place of the object, and restore recurses into
 * whatever object the field holds at that moment. saveState must run before restore has anything
 * to apply; an empty or null state makes restore do nothing.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ObjectStateManager {

	public static interface RecoverableState {

		public void save(Map<String, Object> state);

		public Map<String, Object> getState();

	}

	/**
	 * Stores every non-transient, non-static declared field and hands the map to save(). Serializable fields
	 * are stored as clones. Other non-serializable reference fields are left out. Any failure is
	 * rethrown as IllegalStateException.
	 */
	public static void saveState(RecoverableState recoverable) {
		try {
			Map<String, Object> state = new HashMap<String, Object>();

			Class oClass = recoverable.getClass();
			// Only getDeclaredFields of the concrete class is read, so fields declared in a
			// superclass would be missed; for that reason only direct subclasses of Object are
			// accepted.
			if (!oClass.getSuperclass().equals(Object.class)) {
				throw new IllegalStateException("Não preparado para subclasses");
			}

			Field[] fields = oClass.getDeclaredFields();
			for (Field f : fields) {
				f.setAccessible(true);

				int mod = f.getModifiers();
				// Static and transient fields are skipped here, so restore never receives them
				// back.
				if (!Modifier.isTransient(mod) && !Modifier.isStatic(mod)) {
					Class fClass = f.getType();

					Object fValue = f.get(recoverable);

					if (fValue == null) {
						state.put(f.getName(), null);
					} else {
						// Primitive fields reach this point boxed by Field.get, and they, Strings
						// and Numbers are stored as the same reference without copying.
						boolean isImutable = (fValue instanceof String || fValue instanceof Number);
						if (fClass.isPrimitive() || isImutable) {
							// estes tipos podem ser salvos diretamente
							state.put(f.getName(), fValue);
						} else {
							if (RecoverableState.class.isAssignableFrom(fClass)) {
								// se contiver um outro RecoverableState, obter o estado dele tbm
								saveState((RecoverableState) fValue);
								// The marker class replaces the nested value, and the nested
								// object keeps its own snapshot through its own save().
								state.put(f.getName(), RecoverableState.class);
							} else if (Serializable.class.isAssignableFrom(fValue.getClass())) {
								// resto, se for serializavel, registrar uma cópia do objeto
								state.put(f.getName(), ObjectSerializer.cloneObject(fValue));
							}
						}
					}
				}
			}

			recoverable.save(state);

		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each key in the saved map must name a declared field, or an IllegalStateException is thrown.
	 * Fields that saveState left out, such as non-serializable references, keep their current
	 * values.
	 */
	public static void restore(RecoverableState recoverable) {
		try {
			Map<String, Object> state = recoverable.getState();

			if (state != null && !state.isEmpty()) {
				Class oClass = recoverable.getClass();

				Map<String, Field> mFields = getFields(oClass);

				Set<Map.Entry<String, Object>> entries = state.entrySet();

				Iterator<Entry<String, Object>> ite = entries.iterator();
				while (ite.hasNext()) {
					Entry<String, Object> entry = ite.next();

					Field f = mFields.get(entry.getKey());

					if (f == null) {
						throw new IllegalStateException("Atributo de classe não existe: " + entry.getKey());
					}

					Object value = entry.getValue();
					// The field must still hold a RecoverableState at restore time, because its
					// current value is cast and restored rather than replaced.
					if(value!=null && value.equals(RecoverableState.class)){
						restore((RecoverableState) f.get(recoverable));
					}else{
						f.set(recoverable, value);	
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Includes static and transient fields too, but restore only looks up names that came from the
	 * saved map.
	 */
	private static Map<String, Field> getFields(Class clazz) {
		Map<String, Field> m = new HashMap<String, Field>();

		Field[] fields = clazz.getDeclaredFields();

		for (Field f : fields) {
			f.setAccessible(true);
			m.put(f.getName(), f);
		}

		return m;
	}

}
