package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.exceptions.CommandException;

/**
 * Esta Interface possibilita implementar um listener que sempre ser executado no momento em que houver chamada 
 * de comando. <br>
 * Usada por {@link CommandManagerImpl}.
 * 
 * @see CommandManagerImpl
 */
public interface CommandManagerListener {
		
	/**
	 * 
	 * <ul>
	 * 	<li>true - possvel processar o comando;
	 * 	<li>false - no  possvel processar o comando.
	 * </ul>
	 * 
	 * <p>Se retornado <code>false</code>, <br>
	 * <code>CommandException</code> ser lanada, e a execuo do comando no acontecer. <br>
	 * <p>Este mtodo  chamado antes de ser executado o comando.
	 * 
	 * @param commandContext
	 * @return boolean
	 * @throws CommandException
	 */
	public boolean processCommand(CommandContext commandContext) throws CommandException;
	
	/**
	 * Este mtodo ser chamado sempre antes de ser executado o comando desde que <code>processCommand()</code> tenha
	 * retornado <code>true</code>.
	 * 
	 * @param commandContext
	 * @throws CommandException
	 */
	public void beforeExecute(CommandContext commandContext) throws CommandException;
	
	/**
	 * Este mtodo ser chamado sempre aps ser executado o comando.
	 * 
	 * @param commandContext
	 * @throws CommandException
	 */
	public void afeterExecute(CommandContext commandContext) throws CommandException;

}
