/*
 * A DynamicVO whose only working state is a HashMap of properties. setProperty, getProperty and
 * iterator use that map, and every other method does nothing or returns null, false or 0.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PopulateVO implements DynamicVO {
	
	private Map dados = new HashMap();
	
	public void setDeleted(boolean deleted) { 
	
	}
	public boolean isDeleted() {
		return false;
	}
	public void setElementName(java.lang.String elementName) {
	
	}
	public java.lang.String getElementName() {
		return null;
	}
	public void setPrimaryKey(java.lang.Object primaryKey) {
	
	}
	/**
	 * Returns null, so a RowIDBuilder like the one in GridTableRender.buildGrid gets a null id for
	 * these rows.
	 */
	public java.lang.Object getPrimaryKey() {
		return null;
	}
	public void setProperty(java.lang.String key, java.lang.Object value) {
		// A repeated key overwrites the earlier value, and null keys and values are stored as
		// HashMap allows.
		dados.put(key, value);
	}
	public java.lang.Object getProperty(java.lang.String key) {
		return dados.get(key);
	}
	public boolean isProxyProperty(java.lang.String name) {
		return false;
	}
	public java.lang.String getValueObjectID() {
		return null;
	}
	public br.com.meldaria.jape.vo.DynamicVO buildClone() {
		return null;
	}
	public void clean() {
		
	}
	public void clearReferences() {
	
	}
	public boolean dataEquals(java.lang.Object object) {
		return false;
	}
	/**
	 * Overloads Object.equals instead of overriding it, and returns false even for the same
	 * object; equals(Object) still compares identity.
	 */
	public boolean equals(br.com.meldaria.jape.vo.DynamicVO vo) {
		return false;
	}
	/**
	 * Returns Map.Entry objects holding key and value, not names or values alone.
	 */
	public java.util.Iterator iterator() {
		return dados.entrySet().iterator();
	}
	
	public void lock(java.lang.String lockName) {
	
	}
	public void resolveProxies() {
	}
	public void setUserObject(java.lang.Object userObject) {
	
	}
	public java.lang.Object getUserObject() {
		return null;
	}
	public br.com.meldaria.jape.vo.DynamicVO wrapInterface(java.lang.Class clazz) {
		return null;
	}
	public void setAceptTransientProperties(boolean aceptTransientProperties) {
	}
	public void copyPersistentPropertiesTo(br.com.meldaria.jape.vo.DynamicVO other) {
	
	}
	/**
	 * Returns false even for keys set through setProperty. The as* readers below ignore stored
	 * values, so callers must use getProperty.
	 */
	public boolean containsProperty(java.lang.String name) {
		return false;
	}
	public java.lang.String asString(java.lang.String prop) {
		return null;
	}
	public java.math.BigDecimal asBigDecimal(java.lang.String prop) {
		return null;
	}
	public java.sql.Timestamp asTimestamp(java.lang.String prop) {
		return null;
	}
	public char[] asClob(java.lang.String prop) {
		return null;
	}
	public byte[] asBlob(java.lang.String prop) {
		return null;
	}
	public int asInt(java.lang.String prop) {
		return 0;
	}
	public long asLong(java.lang.String prop) {
		return 0;
	}
	public double asDouble(java.lang.String prop) {
		return 0;
	}
	public br.com.meldaria.jape.vo.DynamicVO asDymamicVO(java.lang.String prop) {
		return null;
	}
	public java.util.Collection asCollection(java.lang.String prop) {
		return null;
	}
	public boolean asBoolean(java.lang.String prop) {
		return false;
	}
	public BigDecimal asBigDecimalOrZero(String prop) {
		return null;
	}
}
