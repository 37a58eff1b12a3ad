/*
 * Serializable value holder for one screen component: an id, a text value, an optional class name,
 * two flags marking it as data or as a filter, and a status code. The shorter constructors all
 * chain into the six-argument one, and toString gives a one-line summary for logging.
 */
package br.com.meldaria.dwf.controller.form;

import java.io.Serializable;

public class ComponenteViewBean implements Serializable{
	private String id;
	private String valor;
	private boolean ehDados;
	private String className;
	private boolean ehComponenteFiltro;
	private int status;
        
	/**
	 * These are the status codes meant for the constructors and setStatus, but nothing here checks
	 * that a status is one of these three values.
	 */
	public static final int STATUS_NAO_ALTERAR=0;
	public static final int STATUS_HABILITADO=1;
	public static final int STATUS_DESABILITADO=2;
    
	public ComponenteViewBean(String id, String valor, String className, boolean ehDados,boolean ehFiltro, int status){
		this.id = id;
		this.valor = valor;
		this.className = className;
		this.ehDados = ehDados;
		this.ehComponenteFiltro = ehFiltro;
		this.status = status;
	}

	public ComponenteViewBean(String id, String valor, boolean ehDados, boolean ehFiltro, int status){
		// Without a class name this variant stores className as null.
		this(id,valor,null,ehDados,ehFiltro,status);
	}
	/**
	 * The value is stored through toString, so a BigDecimal 10.50 becomes "10.50", and a null
	 * valor throws NullPointerException here.
	 */
	public ComponenteViewBean(String id, Object valor, boolean ehDados, boolean ehFiltro, int status){
		
		this(id,valor.toString(),ehDados,ehFiltro,status);
	}
	public void setEhComponenteFiltro( boolean ehComponenteFiltro ){
		this.ehComponenteFiltro=ehComponenteFiltro;
	}

	public boolean isEhComponenteFiltro(){
		return ehComponenteFiltro;
	}
		
	public void setEhDados(boolean ehDados){
		this.ehDados = ehDados;
	}
	
	public boolean isEhDados(){
		return ehDados;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getId(){
		return id;
	}

	public void setStatus(int status){
		this.status = status;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void setValor(String valor){
		this.valor = valor;
	}

	public String getValor(){
		return valor;
	}
	
	/**
	 * The output leaves out the ehDados and ehComponenteFiltro flags.
	 */
	public String toString(){
		return "id="+id+", Valor="+valor+", status="+status+", className="+className;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
