/*
 * Holds one process-wide table that maps a command id to its CommandBean. The table is created
 * lazily by the synchronized getSingleton and dropped by stop, so the next getSingleton call
 * starts again with an empty table. registry adds or replaces a bean by its id, and lookups read
 * the same map directly.
 */
package br.com.meldaria.dwf.controller.command;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PublicCommandList implements Serializable{

	/**
	 * Keyed by CommandBean.getIdComando(), so each id holds at most one bean and the last
	 * registered one wins.
	 */
	private Map commands = new HashMap();
	
    private static PublicCommandList singleton;

    /**
     * Obtém a instância única da lista de comandos públicos.
     *
     * @return
     */
    public static synchronized PublicCommandList getSingleton() {
        if (singleton == null) {
            // Created on first use only; the synchronized modifier keeps two threads from building
            // two instances.
            singleton = new PublicCommandList();
        }

        return singleton;
    }

    /**
     * Elimina a instância única da lista de comandos públicos.
     */
    public static synchronized void stop() {
        if (singleton != null) {
            // Drops the reference, so beans registered before stop are not seen by later
            // getSingleton callers.
            singleton = null;
        }
    }

	/**
	 * Private, so instances come only from getSingleton.
	 */
	private PublicCommandList() {
		super();
	}
	
	public void registry(CommandBean comm){
		CommandBean oldCommand = getSingleton().getCommand(comm.getIdComando());
		
		// Registering an id that is already present prints a warning to standard output naming
		// both owner contexts, then overwrites the old entry.
		if (oldCommand != null){
			System.out.println(new StringBuilder("Aviso: O contexto '").append(comm.getOwnerContext())
												.append("' irá substituir o comando '")
												.append(oldCommand.getIdComando())
												.append("' registrado anteriormente pelo contexto '")
												.append(oldCommand.getOwnerContext()).append("'.").toString());
		}
		
		commands.put(comm.getIdComando(), comm);
	}
	
	public boolean containsCommand(String commandId){
		return commands.containsKey(commandId);
	}
	
	public CommandBean getCommand(String commandId){
		return (CommandBean) commands.get(commandId);
	}
	
}
