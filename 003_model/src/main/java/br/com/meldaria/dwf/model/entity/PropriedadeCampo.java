/*
 * JPA entity for table TDDPCO, a name/value property of a field keyed by nuCampo and nome; valor
 * is mapped as a large object. prePersist runs DWFModelUtils.validateDataDictionaryEntity before
 * the first insert, and an exception thrown there makes the persist fail. The named query
 * exportPropriedadeCampo keeps only rows with nuCampo below 99999 whose liberado is null or
 * differs from 'N'. Entity equality and hash use the key alone.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * Propriedade nome/valor de um campo do dicionário (TDDPCO). VALOR é um CLOB.
 */
@NamedQuery(name = "exportPropriedadeCampo", query = "SELECT P FROM PropriedadeCampo P WHERE P.pk.nuCampo < 99999 AND (P.liberado IS NULL OR P.liberado <> 'N')")
@Entity
@Table(name = "TDDPCO")
public class PropriedadeCampo implements Serializable, DataDictionaryEntity {

	@EmbeddedId
	private PropriedadeCampoPK pk;
	@Lob
	private String valor;
	private BigDecimal numOs;
	private String liberado;

	private static final long serialVersionUID = 1L;

	@PrePersist
	public void prePersist() throws Exception {
		DWFModelUtils.validateDataDictionaryEntity(this);
	}

	@Embeddable
	public static class PropriedadeCampoPK implements Serializable {
		private BigDecimal nuCampo;
		private String nome;

		private static final long serialVersionUID = 1L;

		public BigDecimal getNuCampo() {
			return nuCampo;
		}

		public void setNuCampo(BigDecimal nuCampo) {
			this.nuCampo = nuCampo;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof PropriedadeCampoPK)) {
				return false;
			}
			PropriedadeCampoPK other = (PropriedadeCampoPK) o;
			// BigDecimal.equals also compares scale, so nuCampo 10 and 10.0 form different keys
			// even though compareTo finds them equal.
			return nuCampo.equals(other.nuCampo) && nome.equals(other.nome);
		}

		@Override
		public int hashCode() {
			// Uses BigDecimal.hashCode, which also depends on scale, so hashCode stays consistent
			// with equals.
			return nuCampo.hashCode() ^ nome.hashCode();
		}
	}

	public PropriedadeCampoPK getPk() {
		return pk;
	}

	public void setPk(PropriedadeCampoPK pk) {
		this.pk = pk;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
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

	@Override
	public int hashCode() {
		// Instances without a key all hash to 31 and are treated as equal by equals.
		return 31 + ((pk == null) ? 0 : pk.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact class check means an instance of a subclass never equals a plain
		// PropriedadeCampo.
		if (obj == null || getClass() != obj.getClass())
			return false;
		PropriedadeCampo other = (PropriedadeCampo) obj;
		return pk == null ? other.pk == null : pk.equals(other.pk);
	}
}
