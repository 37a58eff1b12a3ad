/*
 * Discards what is held for one screen code: the shared screen cache, the application context and
 * the session's document cache each drop their entry. execute validates the idTela text and
 * delegates to the static clearCache, which can also be called directly with a session.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.DocumentCache;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ApplicationConext;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.exceptions.CommandException;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ClearCacheCommand implements Command {

	/**
	 * Removes the screen from all three caches; the document cache is the one obtained for the
	 * given session, so only that session's document is dropped.
	 */
	public static void clearCache(HttpSession session, BigDecimal codigoTela) {

		ScreenSessionCache screenSessionCache = ScreenSessionCache.getInstance();
		ApplicationConext appContext = ApplicationConext.getInstance();
		DocumentCache documentCache = DocumentCache.getInstance(session);

		screenSessionCache.removeCache(codigoTela);
		appContext.removeCache(codigoTela);
		documentCache.removeDocumment(codigoTela);

	}

	@Override
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		String idTela = StringUtils.getEmptyAsNull((String) data.get("idTela"));

		// A null or empty idTela fails with a not-informed message before parsing; non-numeric
		// text fails with an invalid-id message below.
		if (idTela == null) {
			throw new CommandException("ID de tela não informado.");
		}

		BigDecimal codigoTela = null;

		try {
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandException("id da tela inválido.");
		}

		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		try {
			clearCache(ctx.getRequest().getSession(), codigoTela);
			return commandResponse;
		} catch (Exception e) {

			// Any cache failure reaches the caller as a CommandException with the original
			// exception as its cause.
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
	}
}
