/*
 * Asks the CRUD facade for the last code in a tree for the given screen, passing the fixed column
 * name "CODPROJPAI" and the selected code, and returns the result as "ultimoCodigo".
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
import java.util.Map;

import javax.servlet.http.HttpSession;

public class TesteCommand implements Command {

    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {        
        AbstractCommandResponse commandResponse = new CommandResponseImpl();    
        final HttpSession session = ctx.getRequest().getSession();
        // codigo must arrive as a BigDecimal, while sel is text that is parsed here. A missing or
        // non-numeric sel fails inside the try and is rethrown as the cause of a CommandException
        // with no message.
        final BigDecimal codigoTela = (BigDecimal)data.get("codigo");
        final String selecionado = (String)data.get("sel");
        
        BigDecimal codigoSelecionado = null;
        
        try {
                codigoSelecionado = new BigDecimal(selecionado);
                DWFCRUDFacade facade = Facade.getCrudEntityFacade(session);
                BigDecimal ultimo = facade.getUltimoCodigoArvore(codigoTela,"CODPROJPAI",codigoSelecionado);
                commandResponse.addData( "ultimoCodigo", ultimo);   
         }catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        
        return commandResponse;
    }

}
