/*
 * JPA entity for table TDDSCR holding a script's content, keyed by its name and type. The content
 * is mapped as a large object, and exportScripts reads every row. Entity equality and hash follow
 * the embedded key only.
 */
package br.com.meldaria.dwf.model.entity;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Script do dicionário (TDDSCR) chamado pelo nome e tipo, por exemplo comandos BeanShell de tipo BS.
 */
@NamedQuery(name = "exportScripts", query = "SELECT S FROM Script S")
@Entity
@Table(name = "TDDSCR")
public class Script implements Serializable {

	@EmbeddedId
	private ScriptPK pk;
	@Lob
	private String conteudo;

	private static final long serialVersionUID = 1L;

	@Embeddable
	public static class ScriptPK implements Serializable {
		private String nome;
		private String tipo;

		private static final long serialVersionUID = 1L;

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public String getTipo() {
			return tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ScriptPK)) {
				return false;
			}
			ScriptPK other = (ScriptPK) o;
			// A key with a null nome or tipo throws NullPointerException here and in hashCode.
			return nome.equals(other.nome) && tipo.equals(other.tipo);
		}

		@Override
		public int hashCode() {
			// XOR is symmetric, so the key (nome "A", tipo "B") hashes the same as ("B", "A")
			// although equals tells them apart.
			return nome.hashCode() ^ tipo.hashCode();
		}
	}

	public ScriptPK getPk() {
		return pk;
	}

	public void setPk(ScriptPK pk) {
		this.pk = pk;
	}

	public String getConteudo() {
		return conteudo;
	}

	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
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
		// The exact class check means an instance of a subclass never equals a plain Script.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Script other = (Script) obj;
		return pk == null ? other.pk == null : pk.equals(other.pk);
	}
}
