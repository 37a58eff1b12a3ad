/*
 * Keeps, for one control type and an optional class name, a list of ClasseInfo entries and finds
 * one by field type alone or by field type plus display type. Entries are appended with
 * adicionaClasseInfo and each lookup scans them in insertion order, returning the first match or
 * null, so when two entries match the later one is never returned.
 */
package br.com.meldaria.dwf.view;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DWFTagInfo implements Serializable 
{
	/**
	 * Raw collection whose elements are cast to ClasseInfo in both lookups, so anything else added
	 * through adicionaClasseInfo would fail there with ClassCastException.
	 */
	private Collection classesInfo;
	private String nomeClasse;
	private String tipoControle;
	
	public DWFTagInfo (String tipoControle)
	{
		this.tipoControle = tipoControle;
		this.classesInfo = new ArrayList();
	} 
	
	public DWFTagInfo (String tipoControle, String nomeClasse)
	{
		this(tipoControle);
		this.nomeClasse = nomeClasse;
	}
	
	/**
	 * The argument first passes through StringUtils.getEmptyAsNull; if the result is null an
	 * IllegalArgumentException is thrown instead of returning null, and entries whose tipo is null
	 * never match.
	 */
	public ClasseInfo getClasseInfo (String tipoCampo)
	{
		tipoCampo = StringUtils.getEmptyAsNull(tipoCampo);
		if (tipoCampo == null)
		{
			throw new IllegalArgumentException ("Tipo não pode ser null");
		}
		ClasseInfo element;
		Iterator iter = classesInfo.iterator();
		while (iter.hasNext())
		{
			element = (ClasseInfo) iter.next();
			if (tipoCampo.equals(element.getTipo()))
			{
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Unlike the one-argument lookup, nothing is thrown here: a null tipoExibicao or null
	 * tipoCampo simply matches no entry, and entries with a null tipo are skipped.
	 */
	public ClasseInfo getClasseInfo (String tipoCampo, String tipoExibicao)
	{
		ClasseInfo element;
		Iterator iter = classesInfo.iterator();
		while (iter.hasNext())
		{
			element = (ClasseInfo) iter.next();
			if (element.getTipo() != null && element.getTipo().equals(tipoCampo) && tipoExibicao != null && tipoExibicao.equals(element.getTipoExibicao()))
			{
				return element;
			}
		}
		return null;
	}
	
	public void setNomeClasse (String nomeClasse)
	{
		this.nomeClasse = nomeClasse;
	}
	
	public String getNomeClasse()
	{
		return this.nomeClasse;
	}
	
	public String getTipoControle()
	{
		return this.tipoControle;
	}
	
	public void adicionaClasseInfo (ClasseInfo classeInfo)
	{
		classesInfo.add(classeInfo);
	}
	
	
	
	/**
	 * The constructors chain from three arguments down to one, leaving unset fields null, so an
	 * entry made without tipo cannot be found by either lookup until setTipo is called.
	 */
	public static class ClasseInfo implements Serializable
	{
		private String tipo;
		private String tipoExibicao;
		private String nomeClasse;
		public ClasseInfo (String nomeClasse, String tipoExibicao, String tipo)
		{
			this(nomeClasse, tipoExibicao);
			this.tipo = tipo;
		}
		
		public ClasseInfo (String nomeClasse, String tipoExibicao)
		{
			this(nomeClasse);
			this.tipoExibicao = tipoExibicao;
		}
		
		public ClasseInfo (String nomeClasse)
		{
			this.nomeClasse = nomeClasse;
		}
		
		public String getNomeClasse()
		{
			return this.nomeClasse;
		}
		
		public void setTipo (String tipo)
		{
			this.tipo = tipo;
		}
		
		public String getTipo ()
		{
			return this.tipo;
		}
		
		public String getTipoExibicao()
		{
			return this.tipoExibicao;
		}
	}
}
