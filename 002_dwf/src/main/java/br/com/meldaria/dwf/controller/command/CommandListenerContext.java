/*
 * Carries one command run for listeners: the command id, the command's input map and context, the
 * response once set, an optional codigoTela value, and a separate map for extra values set with
 * setDataContext.
 */
package br.com.meldaria.dwf.controller.command;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CommandListenerContext implements Serializable {
    private BigDecimal codigoTela;
    private CommandContext commandContext;
    private Map dataCommand;
    /**
     * Created with each instance so it is never null, unlike dataCommand, which is whatever map
     * the constructor receives.
     */
    private Map dataContext = new HashMap();
    private String commandId;
    private AbstractCommandResponse response; 
    public CommandListenerContext(String commandId,Map data,CommandContext ctx) {
        this.commandId = commandId;
        this.dataCommand = data;
        this.commandContext = ctx;
    }
    public void setCodigoTela(BigDecimal codigoTela) {
        this.codigoTela = codigoTela;
    }
    public BigDecimal getCodigoTela() {
        return codigoTela;
    }
    public CommandContext getCommandContext() {
        return commandContext;
    }  
    public String getCommandId() {
        return commandId;
    }
    public Map getDataCommand() {
        return dataCommand;
    }
    public Object getDataCommand(String key) {
        // Throws NullPointerException when the context was built with a null data map.
        return dataCommand.get(key);
    }    
    public void setDataContext(String key,Object value) {
        dataContext.put(key,value);
    }
    public Object getDataContext(String key) {
        return dataContext.get(key);
    }    
    /**
     * Returns null until setResponse is called.
     */
    public AbstractCommandResponse getResponse() {
        return response;
    }
    public void setResponse(AbstractCommandResponse response) {
        this.response = response;
    }
}
