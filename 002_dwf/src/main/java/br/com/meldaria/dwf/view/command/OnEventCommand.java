/*
 * Forwards a field event to the listener registered in OnEventContainer for that screen and field,
 * and returns whatever response the listener builds.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.OnEventContainer;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.view.DWFEventListener;

import java.math.BigDecimal;
import java.util.Map;

public class OnEventCommand implements Command {

	public OnEventCommand() {
	}
	public AbstractCommandResponse execute(CommandContext ctx, Map data)
			throws CommandException {
		BigDecimal idTela = (BigDecimal) data.get("idTela");
		String idCampo = (String) data.get("idCampo");
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		try {
			DWFEventListener event = OnEventContainer.getInstance().getEvent(
					idTela, idCampo);
			// With no listener the event is ignored and an empty response is returned. Exceptions
			// from the lookup or the listener are rethrown through CommandException.build.
			if (event != null) {
				commandResponse = event.onEvent(idTela, idCampo, data, ctx);
			}
			return commandResponse;
		}catch(Exception e) {
			throw CommandException.build(e);
		}		
	}

}
