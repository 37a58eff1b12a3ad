/*
 * JPA entity for table TDDI18N holding one translated text per key and language pair;
 * exportTDDI18N reads every row. Equality and hash follow only the embedded key, so two instances
 * with the same chave and idioma but different texto are equal.
 */
package br.com.meldaria.dwf.model.entity;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Texto traduzido (TDDI18N) de um item comum do dicionário, por chave e idioma.
 */
@NamedQuery(name = "exportTDDI18N", query = "SELECT I FROM ItemComumI18n I")
@Entity
@Table(name = "TDDI18N")
public class ItemComumI18n implements Serializable {

	@EmbeddedId
	private ItemComumI18nPK pk;
	private String texto;

	private static final long serialVersionUID = 1L;

	@Embeddable
	public static class ItemComumI18nPK implements Serializable {
		private String chave;
		private String idioma;

		private static final long serialVersionUID = 1L;

		public String getChave() {
			return chave;
		}

		public void setChave(String chave) {
			this.chave = chave;
		}

		public String getIdioma() {
			return idioma;
		}

		public void setIdioma(String idioma) {
			this.idioma = idioma;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ItemComumI18nPK)) {
				return false;
			}
			ItemComumI18nPK other = (ItemComumI18nPK) o;
			// A key with a null chave or idioma throws NullPointerException here and in hashCode.
			return chave.equals(other.chave) && idioma.equals(other.idioma);
		}

		@Override
		public int hashCode() {
			// XOR is symmetric, so chave "pt" with idioma "en" hashes the same as chave "en" with
			// idioma "pt", though the two keys are not equal.
			return chave.hashCode() ^ idioma.hashCode();
		}
	}

	public ItemComumI18nPK getPk() {
		return pk;
	}

	public void setPk(ItemComumI18nPK pk) {
		this.pk = pk;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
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
		if (obj == null || getClass() != obj.getClass())
			return false;
		ItemComumI18n other = (ItemComumI18n) obj;
		return pk == null ? other.pk == null : pk.equals(other.pk);
	}
}
