/*
 * Carries one view component's state as a serializable value object: an id, a string value, an
 * optional class name, flags marking it as data or as a filter component, and a status code. The
 * three constructors chain down to the six-argument one. The shorter forms leave the class name
 * null, and the Object form stores the text returned by the value's toString().
 */
package br.com.meldaria.dwf.controller.form;

import java.io.Serializable;

public class ComponenteViewBean implements Serializable
{
    private String  id;
    private String  valor;
    private String  className;
    private boolean ehComponenteFiltro;
    private boolean ehDados;
    private int     status;

    /**
     * Codes meant for the status field. Neither the constructor nor setStatus checks that status
     * holds one of these values.
     */
    public static final int STATUS_NAO_ALTERAR = 0;
    public static final int STATUS_HABILITADO  = 1;
    public static final int STATUS_DESABILITADO = 2;
    
    public ComponenteViewBean(String id, String valor, String className, boolean ehDados, boolean ehFiltro, int status)
    {
        this.id = id;
        this.valor = valor;
        this.className = className;
        this.ehDados = ehDados;
        this.ehComponenteFiltro = ehFiltro;
        this.status = status;
    }
    
    public ComponenteViewBean(String id, String valor, boolean ehDados, boolean ehFiltro, int status)
    {
    	// Leaves className null, so toString prints "className=null" for beans built this way.
    	this(id, valor, null, ehDados, ehFiltro, status);
    }

    public ComponenteViewBean(String id, Object valor, boolean ehDados, boolean ehFiltro, int status)
    {
        // valor must be non-null, because its toString() result is what gets stored; a null
        // argument throws NullPointerException before the call is delegated.
        this(id, valor.toString(), ehDados, ehFiltro, status);
    }

    public void setEhComponenteFiltro(boolean ehComponenteFiltro)
    {
        this.ehComponenteFiltro = ehComponenteFiltro;
    }

    public boolean isEhComponenteFiltro()
    {
        return ehComponenteFiltro;
    }

    public void setEhDados(boolean ehDados)
    {
        this.ehDados = ehDados;
    }

    public boolean isEhDados()
    {
        return ehDados;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public void setValor(String valor)
    {
        this.valor = valor;
    }

    public String getValor()
    {
        return valor;
    }

    public String toString()
    {
        return "id=" + id + ", Valor=" + valor + ", status=" + status
                + ", className=" + className;
    }

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
