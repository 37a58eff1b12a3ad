/*
 * Handles a change event from a grid control. It loads the control by its id and reads its
 * gridOnChangeCommand property. When that property has a value, it runs the named command with the
 * same data and context and returns that command's response; otherwise it returns an empty
 * response. It then logs the time taken.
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

    @Override
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        // idControle must arrive as a BigDecimal in the request map.
        BigDecimal codControleEvento = (BigDecimal) data.get("idControle");
        AbstractCommandResponse commandResponse = new CommandResponseImpl();

        long ini = System.currentTimeMillis();
        try {
            FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();

            // The facade used to load the control comes from the current HTTP session.
            DWFFacade dwfFacade = Facade.getTelaFacade(ctx.getRequest().getSession());

            ControleTelaVO voEvento = formManagerImpl.carregaControleVO(codControleEvento, dwfFacade);
            if (voEvento == null) {
                throw new CommandException("Controle do evento lançado não encontrado");
            }
            PropriedadeControleVO prop = null;
            String idCommand = null;
            //se existir esta propriedade, executar o command e devolver o resultado, caso contrário. nenhuma ação  
            prop = voEvento.getPropriedades("gridOnChangeCommand");
            // A null or empty property value means no action, and the empty response created above
            // is returned.
            if ((prop != null) && (StringUtils.getEmptyAsNull(prop.getValor()) != null)) {
                idCommand = prop.getValor();
                // The delegated command's response replaces this command's response.
                commandResponse = CommandManagerImpl.getCommandManager(ctx.getContext()).executeCommand(idCommand, data, ctx);
            }

        } catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        // The time is logged in whole seconds by long division, so 1999 ms logs 1, and nothing is
        // logged when an exception is thrown.
        DynamicLog.getLog().info("------->Tempo de exec. do evento: " + ((System.currentTimeMillis() - ini) / 1000));
        return commandResponse;
    }
}
