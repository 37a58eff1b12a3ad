/*
 * Maps the event row of TRDEVE for one control, keyed by nuControle, holding its onclick text plus
 * the numOs and liberado values from DataDictionaryEntity. Before insert the entity is passed to
 * DWFModelUtils.validateDataDictionaryEntity. The named query exports events of controls used as
 * children and not marked liberado 'N'.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@NamedQuery(name="exportControleEvento", query = "SELECT E FROM ControleEvento E WHERE E.nuControle in(SELECT F.controleFilho.nuControle FROM ControleFilho F) and (E.liberado is null OR E.liberado <> 'N') ")
@Entity
@Table(name="TRDEVE")
public class ControleEvento implements Serializable, DataDictionaryEntity {   

	@Id
	private BigDecimal nuControle;
	private String onclick;
	private BigDecimal numOs;
	private String liberado;
	
	@ManyToOne
	@JoinColumn(name = "NUCONTROLE", insertable = false, updatable = false)
	private Controle controle;

	private static final long serialVersionUID = 1L;

	/**
	 * Runs only before the first persist, not on updates; any exception it throws aborts the
	 * persist.
	 */
	@PrePersist
	public void prePersist() throws Exception {
		DWFModelUtils.validateDataDictionaryEntity(this);
	}

	public BigDecimal getNuControle() {
		return this.nuControle;
	}

	public void setNuControle(BigDecimal nucontrole2) {
		this.nuControle = nucontrole2;
	}

	public String getOnclick() {
		return this.onclick;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public Controle getControle() {
		return controle;
	}

	public void setControle(Controle controle) {
		this.controle = controle;
		// Keeps nuControle, the written key, in step with the read-only controle join; null clears
		// it.
		if (controle != null) {
			this.nuControle = controle.getNuControle();
		} else {
			this.nuControle = null;
		}
	}

	@Override
	public BigDecimal getNumOs() {
		return numOs;
	}

	@Override
	public void setNumOs(BigDecimal numOs) {
		this.numOs = numOs;
	}

	@Override
	public String getLiberado() {
		return liberado;
	}

	@Override
	public void setLiberado(String liberado) {
		this.liberado = liberado;
	}
}
