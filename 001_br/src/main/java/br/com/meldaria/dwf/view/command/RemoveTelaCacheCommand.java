/*
 * Removes one screen's document from the session's DocumentCache, keyed by the numeric screen id.
 * A missing or empty id is treated as absent and rejected, and a non-numeric id is rejected too.
 * Removing a screen that is not cached still succeeds; only the info message differs.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DocumentCache;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class RemoveTelaCacheCommand implements Command {
	
	public AbstractCommandResponse execute(CommandContext ctx, Map data)			
	throws CommandException {
		String idTela = StringUtils.getEmptyAsNull((String)data.get("idTela"));

		if (idTela == null) {
				throw new CommandException("ID de tela não informado.");
		}
		
		BigDecimal codigoTela = null;
		try { 
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new CommandException(
			"id da tela inválido.");
		}
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		try {
			DocumentCache documentCache = DocumentCache.getInstance(ctx.getRequest().getSession());
			DynamicLog.getLog().info("removendo tela: "+codigoTela);
			// A non-null return from removeDocumment means an entry existed for this code.
			if (documentCache.removeDocumment(codigoTela) != null) {
				commandResponse.addInfo("Tela removida do Cache.");
				DynamicLog.getLog().info("Tela removida do Cache.");
			} else {
				commandResponse.addInfo("Tela não existe no cache.");
				DynamicLog.getLog().info("Tela não existe no cache.");
			}
			return commandResponse;
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}

	}
	
}
