/*
 * Describes one registered command: its id, class name, owning context, a parameter map and, once
 * set, the Command instance. Parameters added one at a time are keyed by their own name.
 */
package br.com.meldaria.dwf.controller.command;

import java.util.HashMap;
import java.util.Map;

public class CommandBean {
    Command instanciaComando;
    Map parametros;
    String classeComando;
    String idComando;
    String ownerContext;
    public CommandBean(String idComando,String classeComando) {
        this.classeComando = classeComando;
        this.idComando = idComando;
        // Starts as an empty map so addParametro works right after construction.
        parametros = new HashMap();    
    }
    public void setClasseComando(String classeComando) {
        this.classeComando = classeComando;
    }
    public String getClasseComando() {
        return classeComando;
    }
    public void setIdComando(String idComando) {
        this.idComando = idComando;
    }
    public String getIdComando() {
        return idComando;
    }    
    public void setInstanciaComando(Command instanciaComando) {
        this.instanciaComando = instanciaComando;
    }
    public Command getInstanciaComando() {
        return instanciaComando;
    }
    public void setParametros(Map parametros) {
        this.parametros = parametros;
    }
    public Map getParametros() {
        return parametros;
    }
    public void addParametro(ParametroBean parametroBean){
        // A parameter whose name is already present replaces the earlier one; after setParametros,
        // additions go into the supplied map.
        parametros.put(parametroBean.getName(), parametroBean);
    }
    public String getOwnerContext() {
        return ownerContext;
    }
    public void setOwnerContext(String ownerContext) {
        this.ownerContext = ownerContext;
    }
}
