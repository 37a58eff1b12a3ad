/*
 * Asks a stateless password-recovery service, looked up by name through ServiceUtils, to send a
 * recovery email for the user given in nomeUsu. The outcome is reported as msg and status entries.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.modelcore.facades.RecuperadorSenhaUsuario;
import br.com.meldaria.modelcore.facades.RecuperadorSenhaUsuarioHome;

import java.util.Map;

public class RecuperarSenhaCommand implements Command {
	public RecuperarSenhaCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();

		RecuperadorSenhaUsuario recuperadorSenhaUsuario = null;

		try {
			recuperadorSenhaUsuario = (RecuperadorSenhaUsuario) ServiceUtils.getStatelessFacade("mge/modelcore/ejb/session/RecuperadorSenhaUsuario",
					RecuperadorSenhaUsuarioHome.class);

			recuperadorSenhaUsuario.enviarEmailRecuperacaoSenha((String) data.get("nomeUsu"));

			commandResponse.addData("msg", "Foi enviado um email para o endereço cadastrado do usuário com informações de como recuperar sua senha.");
			commandResponse.addData("status", "success");
		} catch (Exception e) {
			e.printStackTrace();
			commandResponse.addData("msg", e.getMessage());
			commandResponse.addData("status", "fail");
		} finally {
			// Runs on every path, so release is also called when the lookup failed and the
			// reference is still null.
			ServiceUtils.releaseStatelessEJB(recuperadorSenhaUsuario);
		}

		return commandResponse;
	}
}
