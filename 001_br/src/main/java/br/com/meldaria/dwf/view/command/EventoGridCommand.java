/*
 * Handles a grid event by loading the screen control named by "idControle" in the request data.
 * When that control has a non-empty "gridOnChangeCommand" property, the command it names is run
 * through the context's command manager with the same data and context, and that command's
 * response is returned. Otherwise an empty CommandResponseImpl is returned.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFFacade;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class EventoGridCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		BigDecimal codControleEvento = (BigDecimal) data.get("idControle");
		
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		long ini = System.currentTimeMillis();
		try {
			FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
			DWFFacade dwfFacade = Facade.getTelaFacade(ctx.getRequest().getSession());
			ControleTelaVO voEvento = formManagerImpl.carregaControleVO(
					codControleEvento, dwfFacade);
			
			// A missing control raises a CommandException here, but the catch below still wraps it
			// as the cause of a new CommandException.
			if (voEvento==null){
				throw new CommandException("Controle do evento lançado não encontrado");
			}
			
			String idCommand = null;
			PropriedadeControleVO prop = voEvento.getPropriedades("gridOnChangeCommand");
			if (prop != null) {
				// getEmptyAsNull makes an empty property value count as absent, so only a
				// non-empty command id is dispatched.
				if (StringUtils.getEmptyAsNull(prop.getValor()) != null) {
					idCommand = prop.getValor();
					commandResponse = CommandManagerImpl.getCommandManager(ctx.getContext()).executeCommand(
							idCommand, data, ctx);
				}
			}
			
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
		
		
		
		// Elapsed time is logged in whole seconds by integer division, so 2500 ms logs 2. It is
		// logged only when no exception was thrown.
		DynamicLog.getLog().info("------->Tempo de exec. do evento: "+((System.currentTimeMillis() - ini)/1000));
		return commandResponse;
	}
}
