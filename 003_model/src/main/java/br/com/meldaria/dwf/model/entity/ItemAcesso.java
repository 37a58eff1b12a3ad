/*
 * JPA entity for table TDDIAC, keyed by an embedded pair of access id and sigla, with description,
 * numOs and liberado columns. Before the first persist, prePersist passes the entity to
 * DWFModelUtils.validateDataDictionaryEntity, and an exception thrown there makes the persist
 * fail. The named query exportItemAcesso selects rows whose liberado is null or differs from 'N'.
 * Entity equality and hash depend on the key alone.
 */
package br.com.meldaria.dwf.model.entity;

import br.com.meldaria.dwf.model.util.DWFModelUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * Item de acesso (TDDIAC): uma ação (sigla) sobre um recurso (IDACESSO, o nome da tela ou da instância).
 */
@NamedQuery(name = "exportItemAcesso", query = "SELECT I FROM ItemAcesso I WHERE (I.liberado IS NULL OR I.liberado <> 'N')")
@Entity
@Table(name = "TDDIAC")
public class ItemAcesso implements Serializable, DataDictionaryEntity {

	@EmbeddedId
	private ItemAcessoPK pk;
	private String descricao;
	private BigDecimal numOs;
	private String liberado;

	private static final long serialVersionUID = 1L;

	@PrePersist
	public void prePersist() throws Exception {
		DWFModelUtils.validateDataDictionaryEntity(this);
	}

	@Embeddable
	public static class ItemAcessoPK implements Serializable {
		private String idAcesso;
		private String sigla;

		private static final long serialVersionUID = 1L;

		public String getIdAcesso() {
			return idAcesso;
		}

		public void setIdAcesso(String idAcesso) {
			this.idAcesso = idAcesso;
		}

		public String getSigla() {
			return sigla;
		}

		public void setSigla(String sigla) {
			this.sigla = sigla;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ItemAcessoPK)) {
				return false;
			}
			ItemAcessoPK other = (ItemAcessoPK) o;
			// Both key fields must be non-null; a key with a null idAcesso or sigla throws
			// NullPointerException here and in hashCode.
			return idAcesso.equals(other.idAcesso) && sigla.equals(other.sigla);
		}

		@Override
		public int hashCode() {
			// XOR makes a key whose two parts are the same string, such as idAcesso "X" and sigla
			// "X", hash to 0.
			return idAcesso.hashCode() ^ sigla.hashCode();
		}
	}

	public ItemAcessoPK getPk() {
		return pk;
	}

	public void setPk(ItemAcessoPK pk) {
		this.pk = pk;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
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
		// All instances without a key hash to 31 and, by equals below, are equal to one another.
		return 31 + ((pk == null) ? 0 : pk.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The getClass comparison means an instance of a subclass is never equal to a plain
		// ItemAcesso.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ItemAcesso other = (ItemAcesso) obj;
		return pk == null ? other.pk == null : pk.equals(other.pk);
	}
}
