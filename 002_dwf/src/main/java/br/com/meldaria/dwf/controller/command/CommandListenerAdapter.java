/*
 * Base listener with empty before and after hooks and a command-name filter built once, in the
 * constructor.
 */
package br.com.meldaria.dwf.controller.command;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CommandListenerAdapter implements CommandListener{
    public CommandListenerAdapter() {
        // The override runs during construction, before subclass fields are set; returning
        // "save,delete" accepts only those two names.
        String filter = getIncludeCommands();
        if(filter != null) {
            acepted = new HashMap();
            StringTokenizer tokenizer = new StringTokenizer(filter,",");
            while(tokenizer.hasMoreTokens()) {
                acepted.put(tokenizer.nextToken(), null);
            }
        }    
    }
    
    public void after(CommandListenerContext commandListenerContext)
        throws CommandListenerException{
    }
    
    public void before(CommandListenerContext commandListenerContext)
        throws CommandListenerException{
    }
    
    private Map acepted;
    
    protected String getIncludeCommands() {
        return null;
    }
    public boolean canHandle(String commandName){
        // With no filter, every command name is accepted.
        return  (acepted == null || acepted.containsKey(commandName));                
    }
}
