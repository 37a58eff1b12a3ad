/*
 * Holds the tag catalog entry for one control type: either a single class name or an ordered list
 * of ClasseInfo choices. Each choice names a tag class for a data type and an optional display
 * type. DWFTagFactory fills the entry while parsing and then queries it through the two
 * getClasseInfo lookups. Both lookups scan the list in insertion order and return the first match
 * or null.
 */
package br.com.meldaria.dwf.view;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DWFTagInfo implements Serializable {

	private Collection classesInfo;
	private String nomeClasse;
	private String tipoControle;
	
	public DWFTagInfo(String tipoControle) {
		this.tipoControle = tipoControle;
		this.classesInfo = new ArrayList();
	}
	
	public DWFTagInfo(String tipoControle, String nomeClasse) {
		this(tipoControle);
		this.nomeClasse = nomeClasse;
	}
	
	/**
	 * Rejects a null type. The scan ignores tipoExibicao, so an entry declared for a display type
	 * can be returned if it comes first.
	 */
	public DWFTagInfo.ClasseInfo getClasseInfo(String tipoCampo) {
		String tipo = StringUtils.getEmptyAsNull(tipoCampo);
		if (tipo==null) {
			throw new IllegalArgumentException("Tipo não pode ser null");
		}
		Iterator iter = this.classesInfo.iterator();
		while (iter.hasNext()) {
			DWFTagInfo.ClasseInfo element = (ClasseInfo) iter.next();
			if (tipo.equals(element.getTipo())) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Both values must match, and a null tipoExibicao matches nothing and gives null. For example,
	 * data type N with display E finds only an entry declared with tipo N and tipo-exibe E.
	 */
	public DWFTagInfo.ClasseInfo getClasseInfo(String tipoCampo, String tipoExibicao) {
		Iterator iter = this.classesInfo.iterator();
		while (iter.hasNext()) {
			DWFTagInfo.ClasseInfo element = (ClasseInfo) iter.next();
			if (element.getTipo() != null && element.getTipo().equals(tipoCampo)) {
				if (tipoExibicao!=null && tipoExibicao.equals(element.getTipoExibicao())) {
					return element;
				}
			}
		}
		return null;
	}
	
	public void setNomeClasse(String nomeClasse) {
		this.nomeClasse = nomeClasse;
	}

	public String getNomeClasse() {
		return nomeClasse;
	}

	public String getTipoControle() {
		return tipoControle;
	}

	public void adicionaClasseInfo(DWFTagInfo.ClasseInfo classeInfo) {
		this.classesInfo.add(classeInfo);
	}

	public static class ClasseInfo implements Serializable {
		private String nomeClasse;
		private String tipo;
		private String tipoExibicao;

		public ClasseInfo(String nomeClasse, String tipoExibicao, String tipo) {
			this(nomeClasse, tipoExibicao);
			this.tipo = tipo;
		}
		
		public ClasseInfo(String nomeClasse, String tipoExibicao) {
			this(nomeClasse);
			this.tipoExibicao = tipoExibicao;
		}
		
		public ClasseInfo(String nomeClasse) {
			this.nomeClasse = nomeClasse;
		}

		public String getNomeClasse() {
			return nomeClasse;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		public String getTipo() {
			return tipo;
		}

		public String getTipoExibicao() {
			return tipoExibicao;
		}
	}
}
