/*
 * Listeners get before and after hooks that take a listener context and may throw
 * CommandListenerException; canHandle filters by command name.
 */
package br.com.meldaria.dwf.controller.command;

public interface CommandListener {    
    void after(CommandListenerContext commandListenerContext) throws CommandListenerException;
    void before(CommandListenerContext commandListenerContext) throws CommandListenerException;
    boolean canHandle(String commandName);
}
