/*
 * Re-sorts the search grid held in the session by a requested column. It returns the rebuilt grid
 * markup under "gridPesquisa" and its navigator markup under "gridPesquisaNavegador". A missing or
 * empty "coluna" is reported as an error and nothing is sorted.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Pesquisa;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.PesquisaTableManager;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class OrdenaGridPesquisaCommand implements Command {

    /* (non-Javadoc)
     * @see br.com.meldaria.dwf.controller.command.Command#execute(br.com.meldaria.dwf.controller.command.CommandContext, java.util.Map)
     */
    public AbstractCommandResponse execute(CommandContext ctx,Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        HttpSession session = ctx.getRequest().getSession();

        String nomeColuna = (String)data.get("coluna");
        String nomeTabela = (String)data.get("tabela");
        
        if (nomeColuna == null || nomeColuna.length() == 0) {
            commandResponse.addErro("Nome da coluna a ser ordenada não foi informado.");
        } else {
                Pesquisa pesquisa = Pesquisa.getPesquisa(session,false);
                Collection dadosPesquisa =  null;
                String retGrid ="";
                try {
                    String retGridNav = ""; 
                    PesquisaTableManager pesquisaTableManager = PesquisaTableManager.getInstance(session);
                    // Sorting comes before both output calls so the two pieces of markup reflect
                    // the new order.
                    pesquisaTableManager.ordenaColuna(nomeColuna);
                    retGrid = pesquisaTableManager.getGridHtmlOutput();
                    retGridNav = pesquisaTableManager.getGridHtmlNavgadorOutput();
                    // Both entries are added only after both outputs are built, so a failure in
                    // either leaves the response with the error and no grid data.
                    commandResponse.addData("gridPesquisa",retGrid);
                    commandResponse.addData("gridPesquisaNavegador",retGridNav);
                } catch (Exception e) {
                    commandResponse.addErro(e.getMessage());
                    e.printStackTrace();
                }
        }
        return commandResponse;
    }

}
