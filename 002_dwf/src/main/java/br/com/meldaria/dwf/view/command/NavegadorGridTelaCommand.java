/*
 * Pages through a screen's grid stored in the HTTP session. It checks the screen name and a
 * movement keyword, strips any prefix up to the first colon from the name, moves the
 * GridTableRender for that screen and returns the data from buildGridCommandRet. Unlike the
 * search-grid command, missing or invalid input throws CommandException, while errors during the
 * move or the rendering are added to the response as messages.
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

public class NavegadorGridTelaCommand implements Command {
    /**
     * The four values accepted for the "desloc" argument; matching is case-sensitive, so "Next" is
     * rejected.
     */
    private static final String DESLOC_NEXT = "next";
    private static final String DESLOC_PREV = "prior";
    private static final String DESLOC_FIRST = "first";
    private static final String DESLOC_LAST = "last";

    @Override
    public AbstractCommandResponse execute(CommandContext context, Map args) throws CommandException {
        AbstractCommandResponse resp = new CommandResponseImpl();
        HttpSession session = context.getRequest().getSession();
        String tela = (String) args.get("tabela");
        String deslocamento = (String) args.get("desloc");
        if (tela == null || tela.length() == 0) {
            throw new CommandException("Tela deve ser informada.");
        }

        if (deslocamento == null || deslocamento.length() == 0) {
            throw new CommandException("Op\u00e7\u00e3o de deslocamento n\u00e3o informada.");
        }

        // After this check exactly one branch of the dispatch below runs.
        if (!deslocamento.equals(DESLOC_NEXT) && !deslocamento.equals(DESLOC_PREV) && !deslocamento.equals(DESLOC_FIRST) && !deslocamento.equals(DESLOC_LAST)) {
            throw new CommandException("Op\u00e7\u00e3o de deslocamento inv\u00e1lida.");
        }

        // Keeps the text after the first colon; with no colon, indexOf returns -1 and the whole
        // name is kept. Example: "form:PRODUTOS" becomes "PRODUTOS".
        tela = tela.substring(tela.indexOf(":") + 1);
        try {
            GridTableRender gridTable = GridTableRender.getInstance(session);
            if (deslocamento.equals(DESLOC_NEXT)) {
                gridTable.nextPage(tela);
            } else if (deslocamento.equals(DESLOC_PREV)) {
                gridTable.previousPage(tela);
            } else if (deslocamento.equals(DESLOC_FIRST)) {
                gridTable.first(tela);
            } else if (deslocamento.equals(DESLOC_LAST)) {
                gridTable.last(tela);
            }

            // Built after the move, so the returned data reflects the new position.
            resp.addData(gridTable.buildGridCommandRet(tela));
        } catch (Exception e) {
            // Move or render failures reach the client as an error entry, not as a thrown
            // exception.
            resp.addErro(e.getMessage());
            e.printStackTrace();
        }

        return resp;
    }
}
