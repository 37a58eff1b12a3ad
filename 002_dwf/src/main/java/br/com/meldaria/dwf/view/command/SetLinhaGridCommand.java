/*
 * Records which grid row is current for a screen by passing the screen code and the row id to
 * DynamicUtil, and returns an empty response on success.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.math.BigDecimal;
import java.util.Map;

public class SetLinhaGridCommand implements Command {
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		// idTela must already be a BigDecimal in the data map, since the cast runs outside the
		// try; a null value fails at toString inside the try and comes out wrapped by
		// CommandException.build.
		BigDecimal codigoTela = (BigDecimal) data.get("idTela");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		String idLinha = (String) data.get("idLinha");
		try {
			DynamicUtil.setLinhaCorrenteGrid(codigoTela.toString(), idLinha);
		} catch (Exception e) {
			throw CommandException.build(e);
		}
		return commandResponse;
	}

}
