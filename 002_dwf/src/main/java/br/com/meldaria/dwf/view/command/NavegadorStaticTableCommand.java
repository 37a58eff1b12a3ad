/*
 * Moves a rendered table to a requested page. It checks the "page" parameter, finds the renderer
 * by the "tabela" name, sets its current page and returns the rebuilt grid as response data; every
 * failure is reported as a response error instead of being thrown.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.TableRenderManager;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.mge.table.client.TableRenderer;

import java.util.Map;

public class NavegadorStaticTableCommand implements Command {

	public NavegadorStaticTableCommand() {
	}

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		String stringPage = (String) data.get("page");

		String nomeTabela = (String) data.get("tabela");

		// A missing or empty page returns at once with an error, so the parse below never sees
		// null.
		if (stringPage == null || stringPage.length() == 0) {
			commandResponse.addErro("Número da página não informado.");
			return commandResponse;
		}

		int page = 0;
		try {
			// A non-numeric value such as "abc" ends in the error below, while "3" calls
			// setCurrentPage(3).
			page = Integer.parseInt(stringPage);
		} catch (NumberFormatException e) {
			commandResponse.addErro("Número da página inválido.");
			return commandResponse;
		}

		try {
			TableRenderer tableRenderer = TableRenderManager
					.getTableRenderer(nomeTabela);
			// The page is set on the renderer before buildGrid receives that same renderer.
			tableRenderer.setCurrentPage(page);
			commandResponse.addData(TableRenderManager.buildGrid(nomeTabela,
					tableRenderer));
		} catch (Exception e) {
			commandResponse.addErro(e.getMessage());
			e.printStackTrace();
		}

		return commandResponse;
	}

}
