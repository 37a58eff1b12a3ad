/*
 * Contract for one command, which runs with a context and a parameter map and returns its
 * response.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Map;

public interface Command {	
    AbstractCommandResponse execute(CommandContext ctx, Map parametros) throws CommandException;
}
