/*
 * Shared contract of dictionary entities: a numOs number and a liberado flag, whose values "S" and
 * "N" are the constants below.
 */
package br.com.meldaria.dwf.model.entity;

import java.math.BigDecimal;

public interface DataDictionaryEntity {
	public static final String LIBERADO = "S";
	public static final String NAO_LIBERADO = "N";
	
	public abstract BigDecimal getNumOs();
	public abstract void setNumOs(BigDecimal numOs);
	
	public abstract String getLiberado();
	public abstract void setLiberado(String liberado);
}
