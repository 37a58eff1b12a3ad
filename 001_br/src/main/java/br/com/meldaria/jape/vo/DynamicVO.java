package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Value object de propriedades com nome (os campos de uma entidade e, se aceitas, propriedades transientes).
 */
public interface DynamicVO {
	Object getProperty(String name);

	void setProperty(String name, Object value);

	boolean containsProperty(String name);

	String asString(String prop);

	int asInt(String prop);

	BigDecimal asBigDecimal(String prop);

	BigDecimal asBigDecimalOrZero(String prop);

	boolean asBoolean(String prop);

	Timestamp asTimestamp(String prop);

	Object getPrimaryKey();

	void setPrimaryKey(Object primaryKey);

	DynamicVO buildClone();

	void setAceptTransientProperties(boolean aceptTransientProperties);

	/**
	 * Este VO visto pela interface dada: getX/isX lêem e setX grava a propriedade X.
	 */
	DynamicVO wrapInterface(Class clazz);

	/**
	 * Itens Map.Entry de nome da propriedade para valor.
	 */
	Iterator iterator();
}
