/*
 * Moves a screen's grid to a requested page and returns the rebuilt grid data. Input problems and
 * failures are reported as errors in the response rather than thrown.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class SetPageGridTelaCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		HttpSession session = ctx.getRequest().getSession();

		String stringPage = (String) data.get("page");

		String nomeTabela = (String) data.get("tabela");

		String tela = (String) data.get("tabela");
		// Each check returns early with an error, so the grid is never touched without a screen
		// identifier and a numeric page.
		if (tela == null || tela.length() == 0) {
			commandResponse.addErro("Tela deve ser informada.");
			return commandResponse;
		}

		if (stringPage == null || stringPage.length() == 0) {
			commandResponse.addErro("Número da página não informado.");
			return commandResponse;
		}

		int page = 0;
		try {
			page = Integer.parseInt(stringPage);
		} catch (NumberFormatException e) {
			commandResponse.addErro("Número da página inválido.");
			return commandResponse;
		}

		// O código da tela vem após o ":" no identificador da tabela
		String codigoTela = tela.substring(tela.indexOf(":") + 1);
		// Exceptions here become an error message on the response, and the stack trace is printed;
		// the response is still returned normally.
		try {
			GridTableRender gridTable = GridTableRender.getInstance(session);
			gridTable.setPage(codigoTela, page);
			commandResponse.addData(gridTable.buildGridCommandRet(codigoTela));
		} catch (Exception e) {
			commandResponse.addErro(e.getMessage());
			e.printStackTrace();
		}

		return commandResponse;
	}

}
