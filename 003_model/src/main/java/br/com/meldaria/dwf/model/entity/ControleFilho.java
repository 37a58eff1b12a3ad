/*
 * Maps a parent–child link between two controls in TRDFCO, keyed by the pair held in the embedded
 * ControleFilhoPK, with a display order, an active flag and the DataDictionaryEntity values. Both
 * Controle references are read-only joins on the key columns, and their setters do not touch pk,
 * so the key has to be set through setPk. Entity equality delegates to the key, and the entity is
 * passed to DWFModelUtils.validateDataDictionaryEntity before insert. The named query exports
 * links not flagged adicional 'S' or liberado 'N'.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@NamedQuery(name = "exportControleFilho", query = "SELECT F FROM ControleFilho F WHERE (F.adicional IS NULL OR F.adicional <> 'S') and (F.liberado is null OR F.liberado <> 'N') ")
@Entity
@Table(name = "TRDFCO")
public class ControleFilho implements Serializable, DataDictionaryEntity
{	
	@EmbeddedId
	private ControleFilhoPK pk;
	/**
	 * Sort key used by Controle.filhos through its OrderBy("ordem").
	 */
	private BigDecimal ordem;
	private String ativo;
	private String adicional;
	private BigDecimal numOs;
	private String liberado;
	
	/**
	 * Read-only: the parent and child numbers saved are those in pk.
	 */
	@ManyToOne
	@JoinColumn(name = "NUCONTROLE", updatable = false, insertable = false)
	private Controle controle;
	
	@ManyToOne
	@JoinColumn(name = "NUCONTROLEFILHO", updatable = false, insertable = false)
	private Controle controleFilho;

	private static final long serialVersionUID = 1L;

	@PrePersist
	public void prePersist() throws Exception {
		DWFModelUtils.validateDataDictionaryEntity(this);
	}

	public ControleFilhoPK getPk()
	{
		return this.pk;
	}

	public void setPk(ControleFilhoPK pk)
	{
		this.pk = pk;
	}

	public BigDecimal getOrdem()
	{
		return ordem;
	}

	public void setOrdem(BigDecimal ordem)
	{
		this.ordem = ordem;
	}

	public Controle getControle()
	{
		return controle;
	}

	/**
	 * Does not update pk; setting a different parent here changes nothing stored.
	 */
	public void setControle(Controle controle)
	{
		this.controle = controle;
	}

	public Controle getControleFilho()
	{
		return controleFilho;
	}

	public void setControleFilho(Controle controleFilho)
	{
		this.controleFilho = controleFilho;
	}

	@Embeddable
	public static class ControleFilhoPK implements Serializable
	{
		private BigDecimal nuControlefilho;
		private BigDecimal nuControle;

		private static final long serialVersionUID = 1L;

		public BigDecimal getNuControlefilho()
		{
			return this.nuControlefilho;
		}

		public void setNuControlefilho(BigDecimal nucontrolefilho2)
		{
			this.nuControlefilho = nucontrolefilho2;
		}

		public BigDecimal getNuControle()
		{
			return this.nuControle;
		}

		public void setNuControle(BigDecimal nucontrole2)
		{
			this.nuControle = nucontrole2;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == this) return true;
			if (!(o instanceof ControleFilhoPK)) {
				return false;
			}
			ControleFilhoPK other = (ControleFilhoPK) o;
			// Both key parts must match in their own positions, so (1, 2) and (2, 1) are different
			// keys.
			if (nuControlefilho.equals(other.nuControlefilho) && nuControle.equals(other.nuControle))
				return true;
			return false;
		}

		@Override
		public int hashCode()
		{
			// XOR of the two hashes, so swapped pairs share a hash: BigDecimal 1 hashes to 31 and
			// 2 to 62, giving 31 ^ 62 = 33 either way.
			return nuControlefilho.hashCode() ^ nuControle.hashCode();
		}
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		// A null pk gives 31.
		result = PRIME * result + ((pk == null) ? 0 : pk.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final ControleFilho other = (ControleFilho) obj;
		if (pk == null)
		{
			if (other.pk != null) return false;
		}
		else if (!pk.equals(other.pk)) return false;
		return true;
	}

	public String getAtivo()
	{
		return ativo;
	}

	public void setAtivo(String ativo)
	{
		this.ativo = ativo;
	}

	public String getAdicional()
	{
		return adicional;
	}

	public void setAdicional(String adicional)
	{
		this.adicional = adicional;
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
