/*
 * Maps a TDDOPC row: one allowed value of a field, keyed by the field number and the stored value,
 * with its display text, default flag and order. The Campo reference shares the NUCAMPO key column
 * read-only, so pk.nuCampo decides which field is stored. Entity equality follows the key. Each
 * insert is validated first.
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

/**
 * Keeps options whose nuCampo is below 99999 and whose liberado is not 'N'; a null liberado
 * passes. Example: nuCampo 100 with liberado 'S' is exported, and nuCampo 99999 is not.
 */
@NamedQuery(name = "exportOpcaoCampo", query = "SELECT O FROM OpcaoCampo O WHERE  O.pk.nuCampo < 99999 and (O.liberado IS NULL OR O.liberado <> 'N')")
@Entity
@Table(name = "TDDOPC")
public class OpcaoCampo implements Serializable, DataDictionaryEntity {

    /**
     * Runs before each insert only; a validation failure surfaces from the persist call.
     */
    @PrePersist
    public void prePersist() throws Exception {
        DWFModelUtils.validateDataDictionaryEntity(this);
    }

    @EmbeddedId
    private OpcaoCampoPK pk;
    private String opcao;
    private String padrao;
    private BigDecimal ordem;
    private BigDecimal numOs;
    private String liberado;

    /**
     * Read-only; setCampo leaves pk.nuCampo unchanged.
     */
    @ManyToOne
    @JoinColumn(name = "NUCAMPO", referencedColumnName = "NUCAMPO", updatable = false, insertable = false)
    private Campo campo;

    @Embeddable
    public static class OpcaoCampoPK implements Serializable {
        private String valor;
        private BigDecimal nuCampo;

        public String getValor() {
            return this.valor;
        }

        /**
         * A null value is stored as an empty string, so a key built through this setter can be
         * hashed and compared. A key whose setter was never called still holds null.
         */
        public void setValor(String valor) {
            if (valor == null)
                valor = "";
            this.valor = valor;
        }

        public BigDecimal getNuCampo() {
            return this.nuCampo;
        }

        public void setNuCampo(BigDecimal nucampo) {
            this.nuCampo = nucampo;
        }

        private static final long serialVersionUID = 1L;

        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof OpcaoCampoPK)) {
                return false;
            }
            OpcaoCampoPK other = (OpcaoCampoPK) o;
            // Both parts are called into directly, so valor and nuCampo must be set; the nuCampo
            // comparison includes BigDecimal scale.
            return ((valor.equals(other.valor)) && (nuCampo.equals(other.nuCampo)));
        }

        public int hashCode() {
            return this.valor.hashCode() ^ this.nuCampo.hashCode();
        }
    }

    private static final long serialVersionUID = 1L;

    public OpcaoCampoPK getPk() {
        return this.pk;
    }

    public void setPk(OpcaoCampoPK pk) {
        this.pk = pk;
    }

    public String getOpcao() {
        return this.opcao;
    }

    public void setOpcao(String value) {
        this.opcao = value;
    }

    public Campo getCampo() {
        return this.campo;
    }

    public void setCampo(Campo campo) {
        this.campo = campo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // A null key hashes to 31, consistent with equals, where two null keys count as equal.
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
        final OpcaoCampo other = (OpcaoCampo) obj;
        if (pk == null) {
            if (other.pk != null)
                return false;
        } else if (!pk.equals(other.pk))
            return false;
        return true;
    }

    public String getPadrao() {
        return padrao;
    }

    public void setPadrao(String padrao) {
        this.padrao = padrao;
    }

    public BigDecimal getOrdem() {
		return ordem;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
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
