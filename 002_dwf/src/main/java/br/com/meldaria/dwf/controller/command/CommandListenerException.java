/*
 * Listener failure type; since it extends CommandException, code catching that also catches it.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.exceptions.CommandException;

public class CommandListenerException extends CommandException{
    public CommandListenerException(String msg) {
        super(msg);
    }
}
