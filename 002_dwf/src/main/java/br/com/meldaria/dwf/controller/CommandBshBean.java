/*
 * Collects named parameters for a view command and wraps them in a one-entry map keyed by the
 * command name.
 */
package br.com.meldaria.dwf.controller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommandBshBean implements Serializable {
	
    private String nomeViewCommand;
    private Map parametros;
    
    public CommandBshBean(String nomeViewCommand) {
		super();
		this.nomeViewCommand = nomeViewCommand;
		parametros =  new HashMap();
	}
    
    public void addParametro(String nome, Object value){
    	parametros.put(nome, value);
    }
    
    public Map buildCommand(){
    	Map ret =  new HashMap();
    	// The live parameter map is stored, not a copy, so later addParametro calls also show in
    	// maps already built.
    	ret.put(nomeViewCommand, parametros);
    	return ret;
    }
   

    
}
