/*
 * Maps a row of TRDCAM linking a control to the field it binds, plus a presentation field and two
 * instances, with nuControle as the sole key, so a control has at most one such row. Each link is
 * held twice: as a BigDecimal number that is written, and as a read-only ManyToOne that is only
 * loaded. The association setters copy the target's key into the matching number, but the number
 * setters leave the associations alone. The named query exports rows whose control appears as a
 * child in some ControleFilho.
 */
package br.com.meldaria.dwf.model.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@NamedQuery(name = "exportControleCampo", query = "SELECT C FROM ControleCampo C WHERE C.nuControle in(SELECT F.controleFilho.nuControle FROM ControleFilho F) ")
@Entity
@Table(name = "TRDCAM")
public class ControleCampo implements Serializable
{

	/**
	 * Same NUCONTROLE column as the read-only controle join below; this field is the one written.
	 */
	@Id
	@Column(name = "NUCONTROLE")
	private BigDecimal nuControle;
	private String chave;
	private String tipoExibicao;
	
	/**
	 * These numbers carry the values that the read-only joins below point at; setting them is what
	 * changes the stored links.
	 */
	private BigDecimal nuInstApres;
    private BigDecimal nuCampo;
    private BigDecimal nuCampoApres;
    private BigDecimal nuInstancia;
	
	@ManyToOne
	@JoinColumn(name = "NUINSTAPRES", insertable = false, updatable = false)
	private Instancia instApres;

	@ManyToOne
	@JoinColumn(name = "NUCONTROLE", insertable = false, updatable = false)
	private Controle controle;

	@ManyToOne
	@JoinColumn(name = "NUCAMPO", insertable = false, updatable = false)
	private Campo campo;

	@ManyToOne
	@JoinColumn(name = "NUCAMPOAPRES", insertable = false, updatable = false)
	private Campo campoApres;

	@ManyToOne
	@JoinColumn(name = "NUINSTANCIA", insertable = false, updatable = false)
	private Instancia instancia;
	
	private static final long serialVersionUID = 1L;

	public ControleCampo()
	{
		super();
	}

	public BigDecimal getNuControle()
	{
		return nuControle;
	}

	public void setNuControle(BigDecimal nucontrole2)
	{
		nuControle = nucontrole2;
	}

	public String getChave()
	{
		return this.chave;
	}

	public void setChave(String chave)
	{
		this.chave = chave;
	}

	public String getTipoExibicao()
	{
		return this.tipoExibicao;
	}

	public void setTipoExibicao(String tipoexibicao)
	{
		this.tipoExibicao = tipoexibicao;
	}

	public Instancia getInstApres()
	{
		return instApres;
	}

	public void setInstApres(Instancia instapres)
	{
		this.instApres = instapres;
		
		// Null clears the number too, so the link is saved as empty rather than left at the old
		// value.
		if (instapres != null) {
			nuInstApres = instapres.getNuInstancia();
		} else {
			nuInstApres = null;
		}
	}

	public Controle getControle()
	{
		return controle;
	}

	public void setControle(Controle controle)
	{
		this.controle = controle;
		
		if (controle != null) {
			this.nuControle = controle.getNuControle();
		} else {
			this.nuControle = null;
		}
	}

	public Campo getCampo()
	{
		return campo;
	}

	public void setCampo(Campo campo)
	{
		this.campo = campo;
		
		if (campo != null) {
			nuCampo = campo.getNuCampo();
		} else {
			nuCampo = null;
		}
	}

	public Campo getCampoApres()
	{
		return campoApres;
	}

	public void setCampoApres(Campo campoapres)
	{
		// Holds a second Campo distinct from campo; its key goes to nuCampoApres, not nuCampo.
		this.campoApres = campoapres;
		
		if (campoapres != null) {
			nuCampoApres = campoapres.getNuCampo();
		} else {
			nuCampoApres = null;
		}
	}

	public Instancia getInstancia()
	{
		return instancia;
	}

	public void setInstancia(Instancia instancia)
	{
		this.instancia = instancia;
		
		if (instancia != null) {
			nuInstancia = instancia.getNuInstancia();
		} else {
			nuInstancia = null;
		}
	}

	public BigDecimal getNuInstApres() {
		return this.nuInstApres;
	}

	/**
	 * Changes only the number; instApres stays as loaded until the entity is refreshed.
	 */
	public void setNuInstApres(BigDecimal nuInstApres) {
		this.nuInstApres = nuInstApres;
	}

	public BigDecimal getNuCampo() {
		return this.nuCampo;
	}

	public void setNuCampo(BigDecimal nuCampo) {
		this.nuCampo = nuCampo;
	}

	public BigDecimal getNuCampoApres() {
		return this.nuCampoApres;
	}

	public void setNuCampoApres(BigDecimal nuCampoApres) {
		this.nuCampoApres = nuCampoApres;
	}

	public BigDecimal getNuInstancia() {
		return this.nuInstancia;
	}

	public void setNuInstancia(BigDecimal nuInstancia) {
		this.nuInstancia = nuInstancia;
	}
}
