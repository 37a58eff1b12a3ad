/*
 * Maps a TDDLGC row that pairs a field of the origin instance with a field of the destination
 * instance inside one instance link. The four-part key holds every identifying column. The
 * ManyToOne references to the parent LigInstancia and to the two Campo rows reuse those key
 * columns read-only, so changing a reference object does not change what is stored. Before each
 * insert the row is passed to DWFModelUtils.validateDataDictionaryEntity.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@Entity
@Table(name = "TDDLGC")
public class LigCampoInstancia implements Serializable, DataDictionaryEntity {

    /**
     * Runs before each insert, not on update; a validation failure surfaces from the persist call.
     */
    @PrePersist
    public void prePersist() throws Exception {
        DWFModelUtils.validateDataDictionaryEntity(this);
    }

    /**
     * The entity itself does not override equals or hashCode, so two objects for the same key
     * compare as different unless they are the same reference.
     */
    @EmbeddedId
    private LigCampoInstanciaPK pk;

    @Column(name = "ORIG_OBRIGATORIA")
    private String origObrigatoria;

    /**
     * The two join columns match the LigInstancia key, so the parent link is found from the
     * nuInstDest and nuInstOrig values of this key. setLigInstancia does not change them.
     */
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "NUINSTDEST", referencedColumnName = "NUINSTDEST", updatable = false, insertable = false),
            @JoinColumn(name = "NUINSTORIG", referencedColumnName = "NUINSTORIG", updatable = false, insertable = false)})
    private LigInstancia ligInstancia;

    @ManyToOne
    @JoinColumn(name = "NUCAMPODEST", updatable = false, insertable = false)
    private Campo campoDest;

    @ManyToOne
    @JoinColumn(name = "NUCAMPOORIG", updatable = false, insertable = false)
    private Campo campoOrig;

    private BigDecimal numOs;
    private String liberado;
    
    /**
     * All four parts must be non-null before equals or hashCode is called, because both methods
     * call into them without checks.
     */
    @Embeddable
    public static class LigCampoInstanciaPK implements Serializable {

        public BigDecimal getNuCampoOrig() {
            return this.nuCampoOrig;
        }

        public void setNuCampoOrig(BigDecimal nucampoorig2) {
            this.nuCampoOrig = nucampoorig2;
        }

        public BigDecimal getNuInstDest() {
            return this.nuInstDest;
        }

        public void setNuInstDest(BigDecimal nuinstdest) {
            this.nuInstDest = nuinstdest;
        }

        public BigDecimal getNuInstOrig() {
            return this.nuInstOrig;
        }

        public void setNuInstOrig(BigDecimal nuinstorig) {
            this.nuInstOrig = nuinstorig;
        }

        public BigDecimal getNuCampoDest() {
            return this.nuCampoDest;
        }

        public void setNuCampoDest(BigDecimal nucampodest2) {
            this.nuCampoDest = nucampodest2;
        }

        private BigDecimal nuCampoOrig;
        private BigDecimal nuInstDest;
        private BigDecimal nuInstOrig;
        private BigDecimal nuCampoDest;
        private static final long serialVersionUID = 1L;

        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof LigCampoInstanciaPK)) {
                return false;
            }
            LigCampoInstanciaPK other = (LigCampoInstanciaPK) o;
            // Parts are compared pairwise with BigDecimal equality, which includes scale.
            return (this.nuCampoOrig.equals(other.nuCampoOrig)) && (this.nuInstDest.equals(other.nuInstDest))
                    && (this.nuInstOrig.equals(other.nuInstOrig)) && (this.nuCampoDest.equals(other.nuCampoDest));
        }

        public int hashCode() {
            // XOR ignores which part a number sits in: origin field 5 with destination field 7
            // hashes like origin field 7 with destination field 5 when the instance ids are the
            // same. equals still separates them.
            return this.nuCampoOrig.hashCode() ^ this.nuInstDest.hashCode() ^ this.nuInstOrig.hashCode()
                    ^ this.nuCampoDest.hashCode();
        }
    }

    private static final long serialVersionUID = 1L;

    public LigCampoInstanciaPK getPk() {
        return this.pk;
    }

    public void setPk(LigCampoInstanciaPK pk) {
        this.pk = pk;
    }

    public String getOrigObrigatoria() {
        return this.origObrigatoria;
    }

    public void setOrigObrigatoria(String origObrigatoria) {
        this.origObrigatoria = origObrigatoria;
    }

    public LigInstancia getLigInstancia() {
        return this.ligInstancia;
    }

    public void setLigInstancia(LigInstancia ligInstancia) {
        this.ligInstancia = ligInstancia;
    }

    public Campo getCampoDest() {
        return this.campoDest;
    }

    public void setCampoDest(Campo campoDest) {
        this.campoDest = campoDest;
    }

    public Campo getCampoOrig() {
        return this.campoOrig;
    }

    public void setCampoOrig(Campo campoOrig) {
        this.campoOrig = campoOrig;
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
