package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Chave primária de uma entidade: os valores das colunas da chave, na ordem da chave.
 */
public class EntityPrimaryKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	public boolean equals(Object obj) {
		return obj instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) obj).values);
	}

	public int hashCode() {
		return Arrays.hashCode(values);
	}

	public String toString() {
		return Arrays.toString(values);
	}
}
