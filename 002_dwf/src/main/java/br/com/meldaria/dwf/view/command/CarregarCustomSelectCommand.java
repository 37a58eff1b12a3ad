/*
 * Returns the field data for one control number. numControle is parsed as a BigDecimal, and a
 * missing or non-numeric value returns an error in the response instead of throwing. The session's
 * DWFCRUDFacade supplies the data, which goes back under "dataFields". Facade failures are wrapped
 * in a CommandException.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CarregarCustomSelectCommand implements Command{

	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {

		String controle = (String) data.get("numControle");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		BigDecimal numControle = null;
		try {
			// A null string makes the BigDecimal constructor throw NullPointerException, so a
			// missing parameter takes the same error path.
			numControle = new BigDecimal(controle);
		} catch (Exception e) {
			commandResponse.addErro("Código da tela inválido.");
			return commandResponse;
		}

		try {
			DWFCRUDFacade facade = Facade.getCrudEntityFacade(ctx.getRequest().getSession());
			Collection dataFields = facade.getFieldData(numControle);
			commandResponse.addData("dataFields", dataFields);
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

		return commandResponse;
	}

}
