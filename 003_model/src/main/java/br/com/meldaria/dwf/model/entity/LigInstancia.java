/*
 * Maps a TDDLIG row: a directed link from an origin instance to a destination instance, keyed by
 * the pair of their ids. The row carries the link's flags and expressions and owns its field
 * pairings in camposLig. The key columns also back the read-only instOrig and instDest references,
 * so the key, not those objects, decides what is written. Entity equality and hash come from the
 * key. Each insert is validated first, and persisting a link cascades to its pairings.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * A link is exported only if the link and both of its instances pass the adicional and liberado
 * checks. The path expressions L.instOrig and L.instDest are inner joins, so a link whose origin
 * or destination row is absent is left out as well. Example: a link with liberado null, an origin
 * with liberado 'S' and a destination with liberado 'N' gives no row.
 */
@NamedQuery(name = "exportLigInstancia", query = "SELECT L FROM LigInstancia L WHERE (L.adicional IS NULL OR L.adicional <> 'S') AND (L.instOrig.adicional IS NULL OR L.instOrig.adicional <> 'S') AND (L.instDest.adicional IS NULL OR L.instDest.adicional <> 'S') and (L.liberado IS NULL OR L.liberado <> 'N') and (L.instOrig.liberado IS NULL OR L.instOrig.liberado <> 'N') and (L.instDest.liberado IS NULL OR L.instDest.liberado <> 'N')")
@Entity
@Table(name = "TDDLIG")
public class LigInstancia implements Serializable, DataDictionaryEntity {

    /**
     * Runs before each insert only; a validation failure surfaces from the persist call.
     */
    @PrePersist
    public void prePersist() throws Exception {
        DWFModelUtils.validateDataDictionaryEntity(this);
    }

    @EmbeddedId
    private LigInstanciaPK pk;
    private String obrigatoria;
    private String expressao;
    private String inserir;
    private String alterar;
    private String condicao;
    private String tipLigacao;
    private String excluir;
    private String adicional;
    private BigDecimal numOs;
    private String liberado;
    
    /**
     * Read-only join on NUINSTORIG. setInstOrig does not touch pk, so pk.nuInstOrig must be set
     * for the link to be stored against that instance.
     */
    @ManyToOne
    @JoinColumn(name = "NUINSTORIG", updatable = false, insertable = false)
    private Instancia instOrig;

    @ManyToOne
    @JoinColumn(name = "NUINSTDEST", updatable = false, insertable = false)
    private Instancia instDest;

    /**
     * Owned by LigCampoInstancia.ligInstancia. The PERSIST cascade means persisting a new link
     * also persists each pairing in this collection, while merge and remove do not cascade. The
     * stored relation comes from the pairings' own key columns, not from membership in this
     * collection.
     */
    @OneToMany(cascade = CascadeType.PERSIST, mappedBy = "ligInstancia")
    @JoinTable(name = "TDDLGC", joinColumns = {@JoinColumn(name = "NUINSTORIG", referencedColumnName = "NUINSTORIG"),
            @JoinColumn(name = "NUINSTDEST", referencedColumnName = "NUINSTDEST")})
    private Collection<LigCampoInstancia> camposLig;
   

    /**
     * Both ids must be non-null before equals or hashCode is called, because both methods call
     * into them directly. BigDecimal equality includes scale.
     */
    @Embeddable
    public static class LigInstanciaPK implements Serializable {

        public BigDecimal getNuInstDest() {
            return this.nuInstDest;
        }

        public void setNuInstDest(BigDecimal nuinstdest2) {
            this.nuInstDest = nuinstdest2;
        }

        public BigDecimal getNuInstOrig() {
            return this.nuInstOrig;
        }

        public void setNuInstOrig(BigDecimal nuinstorig2) {
            this.nuInstOrig = nuinstorig2;
        }

        private BigDecimal nuInstDest;
        private BigDecimal nuInstOrig;
        private static final long serialVersionUID = 1L;

        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof LigInstanciaPK)) {
                return false;
            }
            LigInstanciaPK other = (LigInstanciaPK) o;
            return (this.nuInstDest.equals(other.nuInstDest)) && (this.nuInstOrig.equals(other.nuInstOrig));
        }

        public int hashCode() {
            // XOR is symmetric, so the link from 3 to 4 hashes like the reverse link from 4 to 3,
            // and equals keeps them distinct.
            return this.nuInstDest.hashCode() ^ this.nuInstOrig.hashCode();
        }
    }

    private static final long serialVersionUID = 1L;

    public LigInstanciaPK getPk() {
        return this.pk;
    }

    public void setPk(LigInstanciaPK pk) {
        this.pk = pk;
    }

    public String getObrigatoria() {
        return this.obrigatoria;
    }

    public void setObrigatoria(String obrigatoria) {
        this.obrigatoria = obrigatoria;
    }

    public String getExpressao() {
        return this.expressao;
    }

    public void setExpressao(String expressao) {
        this.expressao = expressao;
    }

    public String getInserir() {
        return this.inserir;
    }

    public void setInserir(String inserir) {
        this.inserir = inserir;
    }

    public String getAlterar() {
        return this.alterar;
    }

    public void setAlterar(String alterar) {
        this.alterar = alterar;
    }

    public String getCondicao() {
        return this.condicao;
    }

    public void setCondicao(String condicao) {
        this.condicao = condicao;
    }

    public String getTipLigacao() {
        return this.tipLigacao;
    }

    public void setTipLigacao(String tipligacao) {
        this.tipLigacao = tipligacao;
    }

    public String getExcluir() {
        return this.excluir;
    }

    public void setExcluir(String excluir) {
        this.excluir = excluir;
    }

    public Instancia getInstOrig() {
        return this.instOrig;
    }

    public void setInstOrig(Instancia instOrig) {
        this.instOrig = instOrig;
    }

    public Instancia getInstDest() {
        return this.instDest;
    }

    public void setInstDest(Instancia instDest) {
        this.instDest = instDest;
    }

    public Collection<LigCampoInstancia> getCamposLig() {
        return this.camposLig;
    }

    public void setCamposLig(Collection<LigCampoInstancia> camposLig) {
        this.camposLig = camposLig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // A null key hashes to 31; otherwise the hash is 31 plus the key's hash.
        result = PRIME * result + ((pk == null) ? 0 : pk.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final LigInstancia other = (LigInstancia) obj;
        // Two links with null keys are equal, and links with equal keys are equal whatever their
        // other fields hold.
        if (pk == null) {
            if (other.pk != null)
                return false;
        } else if (!pk.equals(other.pk))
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
