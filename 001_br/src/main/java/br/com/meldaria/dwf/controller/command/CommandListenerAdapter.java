package br.com.meldaria.dwf.controller.command;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Listener whose before and after do nothing. Subclasses limit the commands it handles by
 * overriding getIncludeCommands.
 */
public class CommandListenerAdapter implements CommandListener {

	private Map acepted;
	
	
	public CommandListenerAdapter()	{
		// This runs inside the constructor, so an override executes before the subclass's own
		// fields are initialized.
		String filter = getIncludeCommands(); 
		if ( filter == null )	{
			return;
		}

		acepted = new HashMap();
		// Tokens are not trimmed, so "a, b" registers " b". An empty filter accepts no command.
		StringTokenizer tokenizer = new StringTokenizer(filter, ",");
		
		while( tokenizer.hasMoreTokens() )	{
			acepted.put (tokenizer.nextToken(), null);
		}
	}
	
	public void after(CommandListenerContext ctx) throws CommandListenerException {
	}

	public void before(CommandListenerContext ctx) throws CommandListenerException {
	}

	public boolean canHandle(String commandName) {
		// A null map means no filter, so every command is handled.
		if ( acepted != null && !acepted.containsKey( commandName) )	{
			return false;
		}
		
		return true;
	}

	/**
	 * Recupera a relação de comando atendidos pela extenção. Onde existe mais de um comando atendido 
	 * os mesmos devem ser separados por vírgula. Retorna nulo para atender todos os comandos.
	 */
	protected String getIncludeCommands()	{
		return null;
	}
}
