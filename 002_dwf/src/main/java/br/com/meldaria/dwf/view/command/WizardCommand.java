/*
 * Advances a wizard kept in the session under the name given in "n", according to the option
 * number in "p". NEXT and FINISH first pass the whole request map to the wizard and then call
 * next; PREVIOS steps back; FINISH_WIZARD finishes the wizard; the start option changes nothing.
 * The response holds the wizard's current view data, or, after finishing, the pending command view
 * data, which is cleared as it is read.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.wizard.Wizard;
import br.com.meldaria.dwf.exceptions.CommandException;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class WizardCommand implements Command {

    /**
     * Option codes expected as the numeric value of "p"; any other code skips the switch and still
     * returns the wizard's current view.
     */
    public interface Opcoes {
        int INICIA_NOVO_WIZARD = 0;

        int NEXT = 1;

        int PREVIOS = 2;

        int FINISH = 3;

        int FINISH_WIZARD = 4;
    }

    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        HttpSession session = ctx.getRequest().getSession();
        final BigDecimal param = (BigDecimal) data.get("p");
        final String nomeWizard = (String) data.get("n");
        Wizard wizard = null;
        int opc = -1;
        try {

            // The wizard must have been placed in the session earlier, since this command never
            // creates one; a missing wizard is reported like any other failure, wrapped in a
            // CommandException with no message.
            wizard = (Wizard) session.getAttribute(nomeWizard);
            if (wizard == null)
                throw new CommandException("Wizard: " + nomeWizard + " não iniciado.");
            // p must be a BigDecimal; intValue drops any fraction, so 1.9 selects NEXT.
            opc = param.intValue();
            switch (opc) {
            case Opcoes.INICIA_NOVO_WIZARD:
                break;
            case Opcoes.NEXT:
            case Opcoes.FINISH:
                wizard.setDataWizardBean(data);
                wizard.next();
                break;
            case Opcoes.PREVIOS:
                wizard.previos();
                break;
            case Opcoes.FINISH_WIZARD:
                wizard.finiliar();
                break;
            }
            if (opc == Opcoes.FINISH_WIZARD) {
                commandResponse.addData(wizard.getAndClearCommandViewExecute());
                wizard = null;
            } else {
                commandResponse.addData(wizard.buildMapCommandResponse());
            }

        } catch (Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }

        return commandResponse;
    }
}
