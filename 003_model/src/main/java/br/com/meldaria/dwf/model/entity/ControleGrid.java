/*
 * Maps the grid settings row of TRDGRD for one control, keyed by nuControle, with a display type,
 * a row count and a second control used for presentation. Both Controle references are read-only
 * joins. Their setters copy the target key into nuControle or nuControleApres, which are the
 * columns written. The named query exports grids of controls used as children.
 */
package br.com.meldaria.dwf.model.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@NamedQuery(name = "exportControleGrid", query = "SELECT G FROM ControleGrid G WHERE G.nuControle in(SELECT F.controleFilho.nuControle FROM ControleFilho F)")
@Entity
@Table(name = "TRDGRD")
public class ControleGrid implements Serializable {

	@Id
	private BigDecimal nuControle;
    private BigDecimal nuControleApres;
	private String tipoExibicao;
	private BigDecimal qtdLinhas;

	@ManyToOne
	@JoinColumn(name = "NUCONTROLEAPRES", insertable = false, updatable = false)
	private Controle controleApres;

	@ManyToOne
	@JoinColumn(name = "NUCONTROLE", insertable = false, updatable = false)
	private Controle controle;

	private static final long serialVersionUID = 1L;

	public BigDecimal getNuControle() {
		return this.nuControle;
	}

	public void setNuControle(BigDecimal nucontrole2) {
		this.nuControle = nucontrole2;
	}

	public String getTipoExibicao() {
		return this.tipoExibicao;
	}

	public void setTipoExibicao(String tipoexibicao) {
		this.tipoExibicao = tipoexibicao;
	}

	public BigDecimal getQtdLinhas() {
		return qtdLinhas;
	}

	public void setQtdLinhas(BigDecimal qtdlinhas) {
		this.qtdLinhas = qtdlinhas;
	}

	public Controle getControleApres() {
		return controleApres;
	}

	public void setControleApres(Controle controleapres) {
		controleApres = controleapres;
		// Tests the field just assigned, which equals the argument; null clears nuControleApres.
		if (controleApres != null) {
			this.nuControleApres = controleapres.getNuControle();
		} else {
			this.nuControleApres = null;
		}
	}

	public Controle getControle() {
		return controle;
	}

	public void setControle(Controle controle) {
		this.controle = controle;
		if (controle != null) {
			this.nuControle = controle.getNuControle();
		} else {
			this.nuControle = null;
		}
	}
	
	public BigDecimal getNuControleApres() {
		return nuControleApres;
	}

	/**
	 * Changes only the number; controleApres keeps the old object until reload.
	 */
	public void setNuControleApres(BigDecimal nuControleApres) {
		this.nuControleApres = nuControleApres;
	}

	@Override
	public String toString() {
		return nuControle.toString();
	}

}
