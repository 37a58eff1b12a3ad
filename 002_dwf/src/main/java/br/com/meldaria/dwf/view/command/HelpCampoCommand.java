/*
 * Returns the help text for a form field. The trailing number of idCampo names a screen control,
 * whose description and htmlHelp property value are sent back under "showHelpCampo" together with
 * the original idCampo. Missing ids, an unknown control or a control without htmlHelp all end in a
 * CommandException.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class HelpCampoCommand implements Command {
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        String idTela   = (String) data.get("idTela");
          String idCampo   = (String) data.get("idCampo");
        idTela   = StringUtils.getEmptyAsNull(idTela);
        idCampo = StringUtils.getEmptyAsNull(idCampo);
        
        if(idTela==null || idCampo==null) throw new CommandException ("ID de tela ou ID do campo não informado.");
    
          AbstractCommandResponse commandResponse = new CommandResponseImpl();
        try {
            // The control number is the text after the last underscore, so "campo_457" gives 457.
            // A non-numeric suffix makes the BigDecimal constructor throw, and that is wrapped
            // like the other failures.
            String campo = idCampo.substring(idCampo.lastIndexOf("_") + 1);
            ControleTelaVO telaVO = Facade.getTelaFacade(ctx.getRequest().getSession()).getTela(new BigDecimal(campo));
            if(telaVO==null) throw new IllegalArgumentException("Controle de tela não encontrado!");
            PropriedadeControleVO htmlHelp = telaVO.getPropriedades("htmlHelp");
            if(htmlHelp==null) throw new IllegalArgumentException("Propriedade htmlHelp não definida para este campo!");
            Map result = new HashMap();
            result.put("title", telaVO.getDescricao());
            result.put("content", htmlHelp.getValor());
            result.put("idCampo", idCampo);
            // idCampo is echoed back unchanged, title comes from the control's description, and
            // content comes from the htmlHelp value.
            commandResponse.addData("showHelpCampo", result);
            return commandResponse;
        } catch(Exception e) {
            CommandException commandException = new CommandException();
            commandException.initCause(e);
            throw commandException;
        }
        }
}
