/*
 * Holds a payment request or result as a map of named values. The typed getters cast the stored
 * object, so each name must hold the type the caller asks for. Clones and iterators expose the
 * same entries.
 */
package br.com.meldaria.tef;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TEF {
	
	/**
	 * Accepts null keys, null values and any value type. Calling set with an existing name
	 * replaces its value.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();
	
	public void set(String name, Object value) {
		data.put(name, value);
	}
	
	public Object get(String name) {
		return data.get(name);
	}
	
	public String asString(String name) {
		// A stored value of another type throws ClassCastException, and a missing name returns
		// null.
		return (String) this.get(name);
	}
	
	public int asInt(String name) {
		// A missing or null value counts as zero. Decimals are truncated, so 12.9 gives 12, and
		// values beyond int range wrap through intValue.
		return asBigDecimalOrZero(name).intValue();
	}
	
	public BigDecimal asBigDecimal(String name) {
		return (BigDecimal) this.get(name);
	}
	
	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal value = (BigDecimal) this.get(name);
		return value != null ? value : BigDecimal.ZERO;
	}
	
	public Timestamp asTimestamp(String name) {
		return (Timestamp) this.get(name);
	}
	
	public Collection asCollection(String name) {
		return (Collection) this.get(name);
	}
	
	public boolean isString(String name) {
		Object value = get(name);
		return value instanceof String;
	}
	
	public boolean isBigDecimal(String name) {
		Object value = get(name);
		return value instanceof BigDecimal;
	}
	
	public boolean isTimestamp(String name) {
		Object value = get(name);
		return value instanceof Timestamp;
	}

	public boolean contains(String name) {
		return data.containsKey(name);
	}
	
	/**
	 * Separates a name explicitly set to null: contains is true for it, but this returns false.
	 */
	public boolean containsIsNotNull(String name) {
		return contains(name) && get(name) != null;
	}
	
	public boolean hasKeys() {
		return data.size() > 0;
	}
	
	/**
	 * Copies the entries into a new map, but the value objects are shared, so changing a shared
	 * Collection shows in both.
	 */
	public TEF buildClone() {
		TEF clone = new TEF();
		Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			clone.set(entry.getKey(), entry.getValue());
		}
		return clone;
	}
	
    /**
     * Wraps the entry iterator so remove throws. The entries it returns still write through to
     * this map on setValue.
     */
    public Iterator<Map.Entry<String, Object>> iterator() {
        return new DataIterator(data.entrySet().iterator());
    }
    
    @Override
    public String toString() {
    	return data.toString();
    }

    private static class DataIterator implements Iterator<Map.Entry<String, Object>> {

        private Iterator delegate;

        public DataIterator(Iterator it) {
            this.delegate = it;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public Map.Entry<String, Object> next() {
            return (Map.Entry<String, Object>)delegate.next();
        }

        @Override
        public void remove() {
            throw new IllegalStateException("Invalid operation. Read-only object.");
        }

    }	
}
