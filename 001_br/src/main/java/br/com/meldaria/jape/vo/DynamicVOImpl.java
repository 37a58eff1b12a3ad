/*
 * Holds the named values of one entity record, or of a free record when the metadata is null, in a
 * map that keeps insertion order. setProperty checks names against the entity's table fields and
 * links, and the as* readers convert the stored value on each read. getPrimaryKey returns a key
 * set from outside or builds one from the key fields. wrapInterface exposes the same map through a
 * typed interface whose getters and setters read and write it directly.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Value object de uma entidade (ou livre, sem metadados): propriedades em ordem de inclusão. Com metadados só
 * aceita campos e ligações da entidade, salvo se aceitar propriedades transientes.
 */
public class DynamicVOImpl implements EntityVO {
	private final EntityMetaData metaData;
	/**
	 * Insertion order is the order that iterator and toString show.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private Object primaryKey;
	private boolean aceptTransientProperties;

	public DynamicVOImpl(EntityMetaData metaData) {
		this.metaData = metaData;
	}

	public EntityMetaData getMetaData() {
		return metaData;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		// When transient properties are off, only the names of the main table's fields or of an
		// entity link pass; getProperty does no such check and returns null for any unknown name.
		if (metaData != null && !aceptTransientProperties && !isPersistent(name)
				&& metaData.getEntityReference(name) == null) {
			throw new IllegalArgumentException("Propriedade '" + name + "' não existe na entidade " + metaData.getName());
		}
		properties.put(name, value);
	}

	public boolean isPersistent(String name) {
		return metaData != null && metaData.getEntityObject(metaData.getMainObject()).getField(name) != null;
	}

	public boolean containsProperty(String name) {
		// A table field counts as contained even before any value was set for it.
		return properties.containsKey(name) || isPersistent(name);
	}

	public String asString(String prop) {
		Object value = properties.get(prop);
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value == null ? null : value.toString();
	}

	public int asInt(String prop) {
		// intValue drops the fraction: a stored "12.7" gives 12, and a missing value gives 0.
		BigDecimal value = asBigDecimal(prop);
		return value == null ? 0 : value.intValue();
	}

	public BigDecimal asBigDecimal(String prop) {
		Object value = properties.get(prop);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Any other value is read through its text, so " 3 " gives 3 and a non-numeric text throws
		// NumberFormatException.
		return new BigDecimal(value.toString().trim());
	}

	public BigDecimal asBigDecimalOrZero(String prop) {
		BigDecimal value = asBigDecimal(prop);
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * Verdadeiro para Boolean true, "S"/"true" e números diferentes de zero.
	 */
	public boolean asBoolean(String prop) {
		Object value = properties.get(prop);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		// "N", an empty text and null give false; a BigDecimal of 2 gives true.
		return value != null && ("S".equalsIgnoreCase(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public Timestamp asTimestamp(String prop) {
		Object value = properties.get(prop);
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		// A value that is neither null nor a java.util.Date fails here with ClassCastException.
		return new Timestamp(((java.util.Date) value).getTime());
	}

	/**
	 * A chave dada (carga ou setPrimaryKey) ou, sem ela, a montada com os valores dos campos da chave.
	 */
	public Object getPrimaryKey() {
		if (primaryKey != null || metaData == null) {
			return primaryKey;
		}
		// The key is rebuilt on every call and not stored; two calls over the same values are
		// equal because EntityPrimaryKey compares its arrays element by element. A key field with
		// no value contributes null.
		List<EntityKeyMember> members = metaData.getEntityKey().getMembers();
		Object[] values = new Object[members.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = properties.get(members.get(i).getFieldName());
		}
		return new EntityPrimaryKey(values);
	}

	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
	}

	public DynamicVO buildClone() {
		DynamicVOImpl clone = new DynamicVOImpl(metaData);
		// The map is copied, but the values in it are shared with the original.
		clone.properties.putAll(properties);
		clone.primaryKey = primaryKey;
		clone.aceptTransientProperties = aceptTransientProperties;
		return clone;
	}

	public void setAceptTransientProperties(boolean aceptTransientProperties) {
		this.aceptTransientProperties = aceptTransientProperties;
	}

	public Iterator iterator() {
		return properties.entrySet().iterator();
	}

	public DynamicVO wrapInterface(final Class clazz) {
		return (DynamicVO) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz, EntityVO.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Methods declared by a type that DynamicVOImpl implements or extends,
						// such as DynamicVO and Object, run on this object; unwrapping
						// InvocationTargetException lets callers see the exception the method
						// itself threw.
						if (method.getDeclaringClass().isAssignableFrom(DynamicVOImpl.class)) {
							try {
								return method.invoke(DynamicVOImpl.this, args);
							} catch (InvocationTargetException e) {
								throw e.getTargetException();
							}
						}
						if (method.isDefault()) {
							return InvocationHandler.invokeDefault(proxy, method, args);
						}
						String nome = method.getName();
						// Setters write straight into the map, skipping setProperty's name check.
						// The name after the prefix goes through decapitalize: setCodProd stores
						// codProd, while setCODPROD keeps CODPROD because its first two letters
						// are capitals.
						if (nome.startsWith("set") && args != null && args.length == 1) {
							properties.put(java.beans.Introspector.decapitalize(nome.substring(3)), args[0]);
							return null;
						}
						// Any other method is taken as a getter: an "is" prefix is dropped; for
						// any other name the first three characters are dropped, whatever they
						// are.
						String prop = java.beans.Introspector.decapitalize(nome.substring(nome.startsWith("is") ? 2 : 3));
						return converte(prop, method.getReturnType());
					}
				});
	}

	private Object converte(String prop, Class tipo) {
		if (tipo == BigDecimal.class) {
			return asBigDecimal(prop);
		} else if (tipo == String.class) {
			return asString(prop);
		} else if (tipo == Timestamp.class) {
			return asTimestamp(prop);
		} else if (tipo == int.class || tipo == Integer.class) {
			return asInt(prop);
		} else if (tipo == boolean.class || tipo == Boolean.class) {
			return asBoolean(prop);
		} else if (tipo == long.class || tipo == Long.class) {
			return asBigDecimalOrZero(prop).longValue();
		} else if (tipo == double.class || tipo == Double.class) {
			return asBigDecimalOrZero(prop).doubleValue();
		}
		return properties.get(prop);
	}

	public String toString() {
		// For an entity named X holding A=1 this gives X{A=1}; a free VO shows only the map.
		return (metaData == null ? "" : metaData.getName()) + properties;
	}
}
