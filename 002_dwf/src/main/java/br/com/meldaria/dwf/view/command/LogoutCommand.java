/*
 * Base logout command that only returns a new, empty response with no forward, redirect or data;
 * LogoutModuloCommand calls it first and then fills in that response.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Map;

public class LogoutCommand implements Command {

    @Override
    public AbstractCommandResponse execute(CommandContext commandContext, Map args) throws CommandException {
        AbstractCommandResponse resp = new CommandResponseImpl();

        return resp;
    }

}
