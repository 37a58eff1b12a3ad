/*
 * JPA entity for one row of TDDTAB, keyed by the table name, that owns its Campo rows through a
 * cascade on persist and remove. Before insert it can require that the named table has a primary
 * key in the database, then runs the shared data-dictionary validation and fills a blank
 * description from the name. Before update it only fills the description. Equality and hashing
 * rest on the name alone.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.util.DWFModelUtils;
import br.com.meldaria.dwf.model.util.ValidadorTabela;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceException;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * Export selects rows not marked adicional 'S' and not marked liberado 'N'; the IS NULL checks
 * keep rows where either column is null, since a plain <> against null would drop them.
 */
@NamedQuery(name = "exportTabela", query = "SELECT T FROM Tabela T WHERE (T.adicional IS NULL OR T.adicional <> 'S') AND (T.liberado  IS NULL OR T.liberado <> 'N')") 
@Entity
@Table(name="TDDTAB")
public class Tabela implements Serializable, DataDictionaryEntity {

	private String tipoNumeracao;
	
	private String descrTab;
	
	private String liberado;
	
	private BigDecimal numOs;
	
	private String adicional;
	
	private BigDecimal nuCampoNumeracao;
	
	/**
	 * The table name is the primary key and the only value that equals, hashCode and toString use.
	 */
	@Id
	private String nomeTab;
	
	/**
	 * Persisting or removing a Tabela cascades to its Campo rows; per mappedBy, the owning side is
	 * the tabela field of Campo.
	 */
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, mappedBy="tabela")
	@JoinTable(name="TDDCAM", 
				joinColumns=@JoinColumn(name="NOMETAB", referencedColumnName="NOMETAB"),
				inverseJoinColumns=@JoinColumn(name="NUCAMPO", referencedColumnName="NUCAMPO"))
	private Collection<Campo> campos;
	
	private static final long serialVersionUID = 1L;
	
	
	public String toString(){
		return nomeTab;
	}
	
	/**
	 * Runs before update and is also called at the end of prePersist; a null or empty description
	 * becomes the table name, so a row named CLIENTE with an empty description is saved with
	 * description CLIENTE.
	 */
	@PreUpdate
	private void descricaoObrigatoria(){
		if (descrTab==null || descrTab.length()==0) {
			System.out.println("Tabela sem descrição! Alterando a descrição para o nome da Tabela: "+ nomeTab);
			descrTab = nomeTab;
		}
	}
	
	/**
	 * Steps run in a fixed order: the primary-key check, then the shared validation, then the
	 * description fill, so the validation still sees the description as the caller gave it.
	 */
	@PrePersist
	public void prePersist() throws Exception {		
		// The key check is skipped unless the service locator reports that it is on; a table
		// without a key aborts the insert with a PersistenceException naming the table.
		if (ServiceLocator.getInstance().isValidaPK()) {
			ValidadorTabela validadorTabela = new ValidadorTabela();
			if (!validadorTabela.possuiPK(nomeTab)) {
				throw new PersistenceException("Tabela não pode ser incluida porque não possui Primary Key definida no Banco de Dados: " + nomeTab);
			}
		}
		DWFModelUtils.validateDataDictionaryEntity(this);
		descricaoObrigatoria();
	}

	public String getTipoNumeracao() {
		return tipoNumeracao;
	}

	public void setTipoNumeracao(String tiponumeracao) {
		this.tipoNumeracao = tiponumeracao;
	}

	public String getDescrTab() {
		return descrTab;
	}

	public void setDescrTab(String descrtab) {
		this.descrTab = descrtab;
	}

	public BigDecimal getNuCampoNumeracao() {
		return nuCampoNumeracao;
	}

	public void setNuCampoNumeracao(BigDecimal nucamponumeracao) {
		this.nuCampoNumeracao = nucamponumeracao;
	}

	public String getNomeTab() {
		return nomeTab;
	}

	public void setNomeTab(String nometab) {
		this.nomeTab = nometab;
	}

	public Collection<Campo> getCampos() {
		return this.campos;
	}

	public void setCampos(Collection<Campo> campos) {
		this.campos = campos;
	}

	/**
	 * Hash of the name alone, matching equals; a null name hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((nomeTab == null) ? 0 : nomeTab.hashCode());
		return result;
	}

	/**
	 * Two instances are equal when their exact classes match and their names are equal or both
	 * null, so an instance of a subclass never equals a plain Tabela.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tabela other = (Tabela) obj;
		if (nomeTab == null) {
			if (other.nomeTab != null)
				return false;
		} else if (!nomeTab.equals(other.nomeTab))
			return false;
		return true;
	}	

	public String getAdicional() {
		return adicional;
	}

	public void setAdicional(String adicional) {
		this.adicional = adicional;
	}

	public BigDecimal getNumOs() {
		return numOs;
	}

	public void setNumOs(BigDecimal numOs) {
		this.numOs = numOs;
	}

	public String getLiberado() {
		return liberado;
	}

	public void setLiberado(String liberado) {
		this.liberado = liberado;
	}
	
}
