/*
 * Sorts a screen grid kept in the session by a column and returns the data built for that grid.
 * Both "coluna" and "tabela" must be non-empty, checked in that order, and each missing value
 * produces its own error.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class OrdenaGridTelaCommand implements Command {

    /* (non-Javadoc)
     * @see br.com.meldaria.dwf.controller.command.Command#execute(br.com.meldaria.dwf.controller.command.CommandContext, java.util.Map)
     */
    public AbstractCommandResponse execute(CommandContext ctx,Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        HttpSession session = ctx.getRequest().getSession();

        String nomeColuna = (String) data.get("coluna");
        String tela = (String) data.get("tabela");
        if(nomeColuna == null || nomeColuna.length() == 0){
        	commandResponse.addErro("Nome da coluna a ser ordenada não foi informado.");
        } else if(tela == null || tela.length() == 0){
        	commandResponse.addErro("Tela deve ser informada.");
        } else {
        	// Takes the text after the first colon, so "tela:45" gives 45; with no colon indexOf
        	// returns -1, so the whole value is used.
        	String codigoTela = tela.substring(tela.indexOf(":")+1);
        	try{
        		GridTableRender gridTable = GridTableRender.getInstance(session);
        		gridTable.ordenaColuna(codigoTela, nomeColuna);
                // The grid is rebuilt for the same code that was just sorted; failures become
                // error messages instead of exceptions.
                commandResponse.addData(gridTable.buildGridCommandRet(codigoTela));
        	} catch(Exception e){
        		commandResponse.addErro(e.getMessage());
        		e.printStackTrace();
        	}
        }
        return commandResponse;
    }

}
