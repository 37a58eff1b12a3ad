/*
 * JPA entity mapped to TRDTEL, keyed by nuControle, with a second numeric column nuInstancia; the
 * exportTela named query loads every row with no filter.
 */
package br.com.meldaria.dwf.model.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@NamedQuery(name = "exportTela", query = "SELECT T FROM Tela T")
@Entity
@Table(name="TRDTEL")
public class Tela implements Serializable {
	
	/**
	 * Primary key with no generator or callback, so the caller must set it before persisting.
	 */
	@Id
	private BigDecimal nuControle;
	
	private BigDecimal nuInstancia;
	
	private static final long serialVersionUID = 1L;
	

	public BigDecimal getNuControle() {
		return nuControle;
	}

	public void setNuControle(BigDecimal nucontrole) {
		this.nuControle = nucontrole;
	}

	public BigDecimal getNuInstancia() {
		return nuInstancia;
	}

	public void setNuInstancia(BigDecimal nuinstancia) {
		this.nuInstancia = nuinstancia;
	}
   
}
