/*
 * Maps a TDDINS row describing a named instance that points at a table through nomeTab and may
 * point at a parent instance through nuInstanciaPai, so instances form a tree. Each of these
 * relations is held twice: a scalar column field that JPA writes, and a read-only ManyToOne object
 * joined on the same column. For that reason the object setters copy the key into the scalar
 * field. Identity for equals, hashCode and toString is the instance name, not the numeric id.
 * Lifecycle events are also passed to InstanciaListener.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.entity.listeners.InstanciaListener;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Nulls are tested explicitly because in SQL a null column makes <> 'S' unknown, which would drop
 * the row. With these checks, a row with adicional null and liberado null is exported, and a row
 * with adicional 'S' or liberado 'N' is not.
 */
@NamedQuery(name = "exportInstancia", query = "SELECT I FROM Instancia I WHERE (I.adicional IS NULL OR I.adicional <> 'S') and (I.liberado is null OR I.liberado <> 'N')")
@Entity
@Table(name = "TDDINS")
@EntityListeners({InstanciaListener.class})
public class Instancia implements Serializable, DataDictionaryEntity {

    @Override
    public String toString() {
        return nomeInstancia;
    }

    // Numeric primary key; equals and hashCode ignore it.
    @Id
    private BigDecimal nuInstancia;
    private BigDecimal nuInstanciaExt;
    private String nomeInstancia;
    private String raiz;
    private BigDecimal nuInstanciaPai;
    private String ativo;
    private String nomeScriptChave;
    private BigDecimal numOs;
    private String liberado;
    private String descrInstancia;
    private String filtro;
    private String nomeTab;
    private String expressao;
    private String adicional;
    private String resourceID;

    // Read-only view of the NOMETAB column: insertable and updatable are false, so only nomeTab
    // decides what is stored.
    @ManyToOne
    @JoinColumn(name = "NOMETAB", referencedColumnName = "NOMETAB", updatable = false, insertable = false)
    private Tabela tabela;

    // Self-reference on NUINSTANCIAPAI, also read-only; nuInstanciaPai is the value that gets
    // written.
    @ManyToOne
    @JoinColumn(name = "NUINSTANCIAPAI", referencedColumnName = "NUINSTANCIA", insertable = false, updatable = false)
    private Instancia instanciaPai;

    public BigDecimal getNuInstancia() {
        return this.nuInstancia;
    }

    public void setNuInstancia(BigDecimal nuinstancia) {
        this.nuInstancia = nuinstancia;
    }

    public String getNomeInstancia() {
        return this.nomeInstancia;
    }

    public void setNomeInstancia(String nomeinstancia) {
        this.nomeInstancia = nomeinstancia;
    }

    public String getRaiz() {
        return this.raiz;
    }

    public void setRaiz(String raiz) {
        this.raiz = raiz;
    }

    public BigDecimal getNuInstanciaPai() {
        return this.nuInstanciaPai;
    }

    public void setNuInstanciaPai(BigDecimal nuinstanciapai) {
        this.nuInstanciaPai = nuinstanciapai;
    }

    public String getAtivo() {
        return this.ativo;
    }

    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }

    public String getNomeScriptChave() {
        return this.nomeScriptChave;
    }

    public void setNomeScriptChave(String nomescriptchave) {
        this.nomeScriptChave = nomescriptchave;
    }

    public String getDescrInstancia() {
        return this.descrInstancia;
    }

    public void setDescrInstancia(String descrinstancia) {
        this.descrInstancia = descrinstancia;
    }

    public String getFiltro() {
        return this.filtro;
    }

    public void setFiltro(String filtro) {
        this.filtro = filtro;
    }

    public String getNomeTab() {
        return this.nomeTab;
    }

    public void setNomeTab(String nometab) {
        this.nomeTab = nometab;
    }

    private static final long serialVersionUID = 1L;

    public String getExpressao() {
        return this.expressao;
    }

    public void setExpressao(String expressao) {
        this.expressao = expressao;
    }

    public Instancia getInstanciaPai() {
        return this.instanciaPai;
    }

    public void setInstanciaPai(Instancia instanciaPai) {
        this.instanciaPai = instanciaPai;
        // Keeps the written column in step with the object: passing null clears nuInstanciaPai,
        // and otherwise the field takes the parent's nuInstancia.
        if(instanciaPai != null)
            nuInstanciaPai = instanciaPai.getNuInstancia();
        else
            nuInstanciaPai = null;
    }

    public Tabela getTabela() {
        return this.tabela;
    }

    public void setTabela(Tabela tabela) {
        this.tabela = tabela;
        // Unlike the parent setter, a null table leaves nomeTab as it was, so the stored column
        // still names the previous table.
        if(tabela != null)
            this.nomeTab = tabela.getNomeTab();
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Only the name feeds the hash, matching equals; an instance whose name is null hashes to
        // 31 (31 * 1 + 0).
        result = PRIME * result + ((nomeInstancia == null) ? 0 : nomeInstancia.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so an object of any other runtime class is never
        // equal.
        if (getClass() != obj.getClass())
            return false;
        final Instancia other = (Instancia) obj;
        // Two rows with the same nomeInstancia but different nuInstancia are equal, so a set of
        // these objects holds one per name. Two null names also count as equal.
        if (nomeInstancia == null) {
            if (other.nomeInstancia != null)
                return false;
        } else if (!nomeInstancia.equals(other.nomeInstancia))
            return false;
        return true;
    }

    public BigDecimal getNuInstanciaExt() {
        return nuInstanciaExt;
    }

    public void setNuInstanciaExt(BigDecimal nuInstanciaExt) {
        this.nuInstanciaExt = nuInstanciaExt;
    }

    public String getAdicional() {
        return adicional;
    }

    public void setAdicional(String adicional) {
        this.adicional = adicional;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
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
