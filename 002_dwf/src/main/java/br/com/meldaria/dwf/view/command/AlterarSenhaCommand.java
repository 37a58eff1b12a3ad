/*
 * Changes the logged-in user's password. It passes the request's "senhaAntiga" and "novaSenha"
 * values to the front facade and returns an info message when the facade call completes without
 * throwing.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Map;

public class AlterarSenhaCommand implements Command {
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		String senhaAntiga = (String) data.get("senhaAntiga");
		String novaSenha = (String) data.get("novaSenha");
		try {
			Facade.getMgeFrontFacade().alterarSenhaUsuarioLogado(senhaAntiga, novaSenha);
			commandResponse.addInfo("Senha alterada!");
			return commandResponse;
		} catch (Exception e) {
			// Any failure from the facade, including a rejected old password, reaches the caller
			// as a thrown CommandException rather than as an error message in the response.
			throw CommandException.build(e);
		}
	}
}
