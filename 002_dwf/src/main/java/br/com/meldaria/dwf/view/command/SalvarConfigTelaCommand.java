/*
 * Saves form state for a screen: the filtroPadrao and aplicaFiltro request values are copied into
 * a new map and passed to DWFFacade.saveFormState with the raw screen id.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFFacade;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SalvarConfigTelaCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx,
			Map data) throws CommandException {

		// The id is not checked or parsed here; it goes to the facade exactly as received, null
		// included.
		String idTela = (String) data.get("idTela");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		HttpSession session = ctx.getRequest().getSession();

		try {
			Map saveMap = new HashMap();
			// Only these two keys are copied, so any other request values are not saved.
			saveMap.put("filtroPadrao",data.get("filtroPadrao"));
			saveMap.put("aplicaFiltro",data.get("aplicaFiltro"));

			DWFFacade facade = Facade.getTelaFacade(session);
			facade.saveFormState(idTela, saveMap);

			// Boolean.valueOf is true only for "true" ignoring case, so a missing or other confirm
			// value returns an empty response.
			if (Boolean.valueOf((String) data.get("confirm")).booleanValue()) {
				commandResponse.addInfo("Configuração salva com sucesso");
			}

		} catch (Exception e) {
			// Facade failures are rethrown with no message, with the original exception kept as
			// the cause.
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

		return commandResponse;
	}
}
