/*
 * JPA entity for table TRDPCO, a name/value property of a control keyed by nuControle and nome. A
 * many-to-one link reaches its Controle through the same NUCONTROLE column. prePersist runs
 * DWFModelUtils.validateDataDictionaryEntity before the first insert, and an exception thrown
 * there makes the persist fail. Entity equality and hash use the key alone.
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
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * Propriedade nome/valor de um controle (TRDPCO). É exportada dentro do seu controle.
 */
@Entity
@Table(name = "TRDPCO")
public class PropriedadeControle implements Serializable, DataDictionaryEntity {

	@EmbeddedId
	private PropriedadeControlePK pk;
	private String valor;
	private BigDecimal numOs;
	private String liberado;

	/**
	 * With insertable and updatable false, NUCONTROLE is written only from pk.nuControle. Setting
	 * controle alone leaves the stored column unchanged, so the key and the linked control must be
	 * kept in agreement.
	 */
	@ManyToOne
	@JoinColumn(name = "NUCONTROLE", insertable = false, updatable = false)
	private Controle controle;

	private static final long serialVersionUID = 1L;

	@PrePersist
	public void prePersist() throws Exception {
		DWFModelUtils.validateDataDictionaryEntity(this);
	}

	@Embeddable
	public static class PropriedadeControlePK implements Serializable {
		private BigDecimal nuControle;
		private String nome;

		private static final long serialVersionUID = 1L;

		public BigDecimal getNuControle() {
			return nuControle;
		}

		public void setNuControle(BigDecimal nuControle) {
			this.nuControle = nuControle;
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
			if (!(o instanceof PropriedadeControlePK)) {
				return false;
			}
			PropriedadeControlePK other = (PropriedadeControlePK) o;
			// BigDecimal.equals compares scale, so nuControle 5 and 5.00 make different keys; a
			// null nuControle or nome throws NullPointerException.
			return nuControle.equals(other.nuControle) && nome.equals(other.nome);
		}

		@Override
		public int hashCode() {
			// Built from BigDecimal and String hash codes, both consistent with the equals above.
			return nuControle.hashCode() ^ nome.hashCode();
		}
	}

	public PropriedadeControlePK getPk() {
		return pk;
	}

	public void setPk(PropriedadeControlePK pk) {
		this.pk = pk;
	}

	/**
	 * Reads the name out of the key and returns null when no key has been set.
	 */
	public String getNome() {
		return pk == null ? null : pk.getNome();
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public Controle getControle() {
		return controle;
	}

	public void setControle(Controle controle) {
		this.controle = controle;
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
		// PropriedadeControle.
		if (obj == null || getClass() != obj.getClass())
			return false;
		PropriedadeControle other = (PropriedadeControle) obj;
		return pk == null ? other.pk == null : pk.equals(other.pk);
	}
}
