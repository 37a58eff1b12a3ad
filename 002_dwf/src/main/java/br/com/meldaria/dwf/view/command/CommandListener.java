/*
 * Hooks the command manager calls around command execution. The before and after hooks only write
 * a log line, and processCommand always returns true. A separate check, processCommand2, validates
 * the context and request and asks, through the "/osd" context, whether the session's user is
 * logged in.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.ChecaUsuarioLogado;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandManagerListener;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * @see br.com.meldaria.dwf.controller.command.CommandManagerListener
 */
public class CommandListener implements CommandManagerListener {

	/**
	 * @see br.com.meldaria.dwf.controller.command.CommandManagerListener#afeterExecute(br.com.meldaria.dwf.controller.command.CommandContext)
	 */
	public void afeterExecute(CommandContext commandContext) throws CommandException {
		DynamicLog.getLog().info("depois...");
	}

	/**
	 * @see br.com.meldaria.dwf.controller.command.CommandManagerListener#beforeExecute(br.com.meldaria.dwf.controller.command.CommandContext)
	 */
	public void beforeExecute(CommandContext commandContext) throws CommandException {
		DynamicLog.getLog().info("antes...");
	}

	/**
	 * @see br.com.meldaria.dwf.controller.command.CommandManagerListener#processCommand(br.com.meldaria.dwf.controller.command.CommandContext)
	 */
	public boolean processCommand(CommandContext commandContext) throws CommandException {
		return true;
	}

	/**
	 * Each missing piece (command context, servlet context, request) raises a CommandException
	 * with its own message before the session is read; the login answer is logged and returned.
	 */
	public boolean processCommand2(CommandContext commandContext) throws CommandException {
		if (commandContext == null)
			throw new CommandException("Contexto de comando inválido para verificação de processamento do mesmo.");
		ServletContext context = commandContext.getContext();
		if (context == null)
			throw new CommandException("Contexto inválido para verificação de processamento do mesmo.");
		HttpServletRequest request = commandContext.getRequest();
		if (request == null)
			throw new CommandException("Request inválido para verificação de processamento do mesmo.");
		HttpSession session = request.getSession();
		// Session attribute holding the id that ChecaUsuarioLogado checks; if the attribute is
		// absent, null is passed on.
		String idSession = (String) session.getAttribute("br.com.meldaria.dwf.viewidSessionOS");

		// ServletContext.getContext returns null when the "/osd" context is absent or
		// cross-context access is not allowed; that null is passed on unchanged.
		boolean ret = ChecaUsuarioLogado.usuarioOsLogado(context.getContext("/osd"), idSession);
		DynamicLog.getLog().info("usuario: " + ret);

		return ret;
	}

}
