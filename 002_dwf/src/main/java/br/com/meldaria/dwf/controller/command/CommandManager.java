/*
 * Loads command definitions from an input stream and runs a command by id with parameters and a
 * context, returning its response.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.exceptions.CommandException;

import java.io.InputStream;
import java.util.Map;

public interface CommandManager {
    public final static String NAME_SESSION = "CommandManager";
    AbstractCommandResponse executeCommand(String commandID, Map params, CommandContext commandContext) throws CommandException;    
    void load(InputStream inputSource) throws CommandException;
}
