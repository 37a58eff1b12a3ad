/*
 * Maps one control row of table TRDCON, keyed by nuControle, with ControleListener registered for
 * its lifecycle events and a named query that selects controls for export. A control owns two
 * one-to-many collections, its child links (ControleFilho) and its properties
 * (PropriedadeControle). Both are mapped by the child's controle field, so the rows on the child
 * side hold the foreign key. Identity in equals and hashCode rests on nuControle alone.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.entity.listeners.ControleListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * Exports controls not flagged adicional 'S' that are either of type 'DS' or used as a child in
 * ControleFilho. A null liberado is kept explicitly here, as in the other export queries.
 */
@NamedQuery(name = "exportControle", query = "SELECT C FROM Controle C WHERE (C.adicional IS NULL OR C.adicional <> 'S') AND (C.tipoControle = 'DS' OR C.nuControle in(SELECT F.controleFilho.nuControle FROM ControleFilho F)) AND (C.liberado IS NULL OR C.liberado <> 'N') ")
@Entity
@Table(name = "TRDCON")
@EntityListeners(value={ControleListener.class})
public class Controle implements Serializable, DataDictionaryEntity
{
	@Id
	private BigDecimal nuControle;
	private String tipoFilhos;
	private String descrControle;
	private String nome;
	private String tipoControle;
	private String orifilhos; //verificar para que serve

	private String adicional;
	private String liberado;
	private BigDecimal numOs;
	
	// Loaded sorted by the child link's ordem value; only persist cascades, so removing a Controle
	// leaves its ControleFilho rows in place.
	@OneToMany(mappedBy = "controle", cascade = CascadeType.PERSIST)
	@OrderBy("ordem")
	private Collection<ControleFilho> filhos;

	// Persist and remove both cascade here, so deleting a control also deletes its properties.
	@OneToMany(mappedBy = "controle", cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
	private Collection<PropriedadeControle> propriedades;

	private static final long serialVersionUID = 1L;

	@Override
	public String toString()
	{
		return nuControle.toString();
	}

	public BigDecimal getNuControle()
	{
		return this.nuControle;
	}

	public void setNuControle(BigDecimal nucontrole)
	{
		this.nuControle = nucontrole;
	}

	public String getTipoFilhos()
	{
		return this.tipoFilhos;
	}

	public void setTipoFilhos(String tipofilhos)
	{
		this.tipoFilhos = tipofilhos;
	}

	public String getDescrControle()
	{
		return this.descrControle;
	}

	public void setDescrControle(String descrcontrole)
	{
		this.descrControle = descrcontrole;
	}

	public String getNome()
	{
		return nome;
	}

	public void setNome(String nome)
	{
		this.nome = nome;
	}

	public String getTipoControle()
	{
		return this.tipoControle;
	}

	public void setTipoControle(String tipocontrole)
	{
		this.tipoControle = tipocontrole;
	}

	public String getOrifilhos()
	{
		return orifilhos;
	}

	public void setOrifilhos(String orifilhos)
	{
		this.orifilhos = orifilhos;
	}

	public Collection<ControleFilho> getFilhos()
	{
		return this.filhos;
	}

	public void setFilhos(Collection<ControleFilho> filhos)
	{
		this.filhos = filhos;
	}

	public Collection<PropriedadeControle> getPropriedades()
	{
		return this.propriedades;
	}

	public void setPropriedades(Collection<PropriedadeControle> propriedades)
	{
		this.propriedades = propriedades;
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		// A null key hashes to 31, the same for every unsaved control.
		result = PRIME * result + ((nuControle == null) ? 0 : nuControle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check: subclass instances never compare equal to a plain Controle.
		if (getClass() != obj.getClass())
			return false;
		final Controle other = (Controle) obj;
		// Null keys are equal to each other; non-null keys use BigDecimal.equals, where 5 and 5.00
		// differ because scale is compared.
		if (nuControle == null)
		{
			if (other.nuControle != null)
				return false;
		}
		else if (!nuControle.equals(other.nuControle))
			return false;
		return true;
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
	public String getLiberado()
	{
		return liberado;
	}

	@Override
	public void setLiberado(String liberado)
	{
		this.liberado = liberado;
	}

	@Override
	public BigDecimal getNumOs()
	{
		return numOs;
	}

	@Override
	public void setNumOs(BigDecimal numOs)
	{
		this.numOs = numOs;
	}
}
