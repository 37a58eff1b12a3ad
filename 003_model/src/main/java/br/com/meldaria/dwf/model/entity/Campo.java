/*
 * Maps one dictionary field row of table TDDCAM as a JPA entity keyed by nuCampo alone, with
 * CampoListener registered for its lifecycle events. Most members are plain column accessors. The
 * linked Tabela is mapped read-only, so the table link is written through the nomeTab string, and
 * setTabela keeps that string in step with the object. equals and hashCode look only at nuCampo,
 * so two instances with the same key count as one in sets and maps.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.entity.listeners.CampoListener;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name="TDDCAM")
@EntityListeners(value={CampoListener.class})
public class Campo implements Serializable, DataDictionaryEntity {

	@Id
	private BigDecimal nuCampo;
	
	private String nomeCampo;
	private String expressao;	
	private String permitePesquisa;
	private String mascara;
	private String calculado;
	private String tipCampo;
	private String descrCampo;
	private String apresentacao;
	private String tipoApresentacao;
	private String permitePadrao;
	
	// Holds the table name that is actually stored; the tabela association below reads the same
	// NOMETAB value but is never inserted or updated itself.
	private String nomeTab;
	
	private BigDecimal ordem;
	private String visivelGridPesquisa;
	private String sistema;
	private BigDecimal tamanho;
	
	private String adicional;
	private String liberado;
	private BigDecimal numOs;

	public String getNomeTab() {
		return nomeTab;
	}

	// Changes only the stored name, not the tabela object, which keeps pointing at the old Tabela
	// until the entity is reloaded.
	public void setNomeTab(String nometab) {
		this.nomeTab = nometab;
	}

	// Read-only join: changing this object alone writes nothing, which is why setTabela copies the
	// name into nomeTab.
	@OneToOne
	@JoinColumn(name = "NOMETAB", insertable = false, updatable = false)
	private Tabela tabela;

	@Override
	public String toString() {
		// Shows the field name rather than the key; it is null until setNomeCampo is called.
		return nomeCampo;
	}

	public BigDecimal getNuCampo() {
		return this.nuCampo;
	}

	public void setNuCampo(BigDecimal nucampo) {
		this.nuCampo = nucampo;
	}

	public String getNomeCampo() {
		return this.nomeCampo;
	}

	public void setNomeCampo(String nomecampo) {
		this.nomeCampo = nomecampo;
	}

	public String getExpressao() {
		return expressao;
	}

	public void setExpressao(String expressao) {
		this.expressao = expressao;
	}

	public String getPermitePesquisa() {
		return this.permitePesquisa;
	}

	public void setPermitePesquisa(String permitepesquisa) {
		this.permitePesquisa = permitepesquisa;
	}

	public String getMascara() {
		return this.mascara;
	}

	public void setMascara(String mascara) {
		this.mascara = mascara;
	}

	public String getCalculado() {
		return this.calculado;
	}

	public void setCalculado(String calculado) {
		this.calculado = calculado;
	}

	public String getTipCampo() {
		return this.tipCampo;
	}

	public void setTipCampo(String tipcampo) {
		this.tipCampo = tipcampo;
	}

	public String getDescrCampo() {
		return this.descrCampo;
	}

	public void setDescrCampo(String descrcampo) {
		this.descrCampo = descrcampo;
	}

	public String getApresentacao() {
		return apresentacao;
	}

	public void setApresentacao(String apresentacao) {
		this.apresentacao = apresentacao;
	}

	public String getPermitePadrao() {
		return this.permitePadrao;
	}

	public void setPermitePadrao(String permitepadrao) {
		this.permitePadrao = permitepadrao;
	}

	public Tabela getTabela() {
		return tabela;
	}

	public void setTabela(Tabela tabela) {
		this.tabela = tabela;
		
		// Passing null clears nomeTab as well, so the field row is saved with no table.
		if (tabela != null) {
			this.nomeTab = tabela.getNomeTab();
		} else {
			this.nomeTab = null;
		}
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// With a null key the result is 31 * 1 + 0 = 31, so every unsaved Campo shares that hash.
		result = PRIME * result + ((nuCampo == null) ? 0 : nuCampo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a plain Campo even with the
		// same key.
		if (getClass() != obj.getClass())
			return false;
		final Campo other = (Campo) obj;
		// Two instances with null keys are equal; BigDecimal.equals also compares scale, so keys 1
		// and 1.0 are different fields.
		if (nuCampo == null) {
			if (other.nuCampo != null)
				return false;
		} else if (!nuCampo.equals(other.nuCampo))
			return false;
		return true;
	}

	public BigDecimal getOrdem() {
		return ordem;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}

	public String getVisivelGridPesquisa() {
		return visivelGridPesquisa;
	}

	public void setVisivelGridPesquisa(String visivelgridpesquisa) {
		this.visivelGridPesquisa = visivelgridpesquisa;
	}

	public String getTipoApresentacao() {
		return tipoApresentacao;
	}

	public void setTipoApresentacao(String tipoApresentacao) {
		this.tipoApresentacao = tipoApresentacao;
	}

	public String getSistema() {
		return sistema;
	}

	public void setSistema(String sistema) {
		this.sistema = sistema;
	}

	public BigDecimal getTamanho() {
		return tamanho;
	}

	public void setTamanho(BigDecimal tamanho) {
		this.tamanho = tamanho;
	}
	
	public String getAdicional() {
		return adicional;
	}

	public void setAdicional(String adicional) {
		this.adicional = adicional;
	}

	@Override
	public String getLiberado() {
		return liberado;
	}

	@Override
	public void setLiberado(String liberado) {
		this.liberado = liberado;
	}

	@Override
	public BigDecimal getNumOs() {
		return numOs;
	}

	@Override
	public void setNumOs(BigDecimal numOs) {
		this.numOs = numOs;
	}
}
