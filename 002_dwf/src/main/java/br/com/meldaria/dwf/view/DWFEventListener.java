/*
 * Callback for screen events: it gets the screen id, the event id, the DWR return map to fill and
 * the command context, and returns a command response.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.CommandContext;

import java.math.BigDecimal;
import java.util.Map;

public interface DWFEventListener {
	public AbstractCommandResponse onEvent(BigDecimal idTela, String idEvento, Map retornoDwr, CommandContext context)
			throws Exception;
}
