/*
 * Moves the search-result grid held in the HTTP session to a requested page and returns the
 * regenerated grid HTML and navigator HTML as response data. The page arrives as a string under
 * "page"; a missing or non-numeric value adds an error to the response and returns early instead
 * of throwing. Pesquisa.getPesquisa is called for the session before
 * PesquisaTableManager.getInstance, and its return value is discarded. Rendering failures are also
 * reported as errors in the response.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Pesquisa;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.PesquisaTableManager;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class NavegadorGridPesquisaCommand implements Command {

    @Override
    public AbstractCommandResponse execute(CommandContext context, Map args) throws CommandException {
        AbstractCommandResponse resp = new CommandResponseImpl();
        HttpSession session = context.getRequest().getSession();
        String stringPage = (String) args.get("page");
        String nomeTabela = (String) args.get("tabela");
        if (stringPage == null || stringPage.length() == 0) {
            resp.addErro("N\u00famero da p\u00e1gina n\u00e3o informado.");
            return resp;
        }
        int page = 0;
        try {
            // parseInt accepts signs, so values such as "0" or "-1" pass this check and go to
            // setPage as they are.
            page = Integer.parseInt(stringPage);
        } catch (NumberFormatException e) {
            resp.addErro("N\u00famero da p\u00e1gina inv\u00e1lido.");
            return resp;
        }

        // Called for the session only; its return value is not used here.
        Pesquisa.getPesquisa(session, false);
        try {
            PesquisaTableManager pesquisaTableManager = PesquisaTableManager.getInstance(session);
            pesquisaTableManager.setPage(page);
            String retGrid = pesquisaTableManager.getGridHtmlOutput();
            String retGridNav = pesquisaTableManager.getGridHtmlNavgadorOutput();
            // Both fragments are read after setPage, so they reflect the new page.
            resp.addData("gridPesquisa", retGrid);
            resp.addData("gridPesquisaNavegador", retGridNav);
        } catch (Exception e) {
            resp.addErro(e.getMessage());
            e.printStackTrace();
        }

        return resp;
    }
}
