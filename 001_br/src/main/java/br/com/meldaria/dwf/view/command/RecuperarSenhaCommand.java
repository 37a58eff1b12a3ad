/*
 * Starts password recovery for the user name in "nomeUsu" and reports the result as response data
 * instead of throwing. When accounts are enabled and the name maps to a user code, a linked
 * account stops the process and returns its message and e-mail. Otherwise a stateless session bean
 * sends the recovery e-mail. The bean is released in finally on every path.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.exception.AccountLinkedException;
import br.com.meldaria.modelcore.facades.RecuperadorSenhaUsuario;
import br.com.meldaria.modelcore.facades.RecuperadorSenhaUsuarioHome;

import java.math.BigDecimal;
import java.util.Map;

public class RecuperarSenhaCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		RecuperadorSenhaUsuario recuperadorSenhaUsuario = null;

		try {
			BigDecimal codUsu = AccountHelper.getCodUsuByNomeUsu((String) data
					.get("nomeUsu"));
			// The linked-account check runs only when the account feature is enabled and the user
			// code is found. An unknown name still goes on to the e-mail call.
			if (AccountHelper.isAccountEnabled() && codUsu != null) {
				AccountHelper.checkLinkedAccount(AccountHelper
						.getAccountInfo(codUsu));
			}

			recuperadorSenhaUsuario = (RecuperadorSenhaUsuario) ServiceUtils
					.getStatelessFacade(
							"mge/modelcore/ejb/session/RecuperadorSenhaUsuario",
							RecuperadorSenhaUsuarioHome.class);

			recuperadorSenhaUsuario
					.enviarEmailRecuperacaoSenha((String) data.get("nomeUsu"));

			// The message is phrased conditionally and is the same whether or not the name exists.
			commandResponse
					.addData(
							"msg",
							"Caso as informações estejam corretas, um e-mail será enviado a esse usuário para que a troca da senha possa ser feita.");
			commandResponse.addData("status", "success");
		} catch (AccountLinkedException e) {
			// This path returns accountMsg, accountEmail and accountLinked=true, with no "status"
			// key.
			commandResponse.addData("accountMsg", e.getMessage());
			commandResponse.addData("accountEmail", e.getAccountEmail());
			commandResponse.addData("accountLinked", Boolean.valueOf(true));

			return commandResponse;
		} catch (Exception e) {
			e.printStackTrace();

			// Any other failure returns status "fail" with the exception's message.
			commandResponse.addData("msg", e.getMessage());
			commandResponse.addData("status", "fail");

			return commandResponse;
		} finally {
			// Also runs when the failure happens before the bean is obtained; in that case null is
			// passed.
			ServiceUtils.releaseStatelessEJB(recuperadorSenhaUsuario);
		}
		return commandResponse;
	}

}
