/*
 * Saves changed global parameters and echoes the submitted field values back so the form can be
 * repopulated. "idsCamposAlterados" is a comma-separated list of ids whose values are read from
 * the same request map and sent to the facade under the "mge.core" scope. With no such list,
 * nothing is saved and an empty response is returned. After saving, every id in "idsCampos"
 * becomes a component bean carrying its submitted value.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.form.ComponenteViewBean;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFFacade;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SysParamCommand implements Command {

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		Map campos = new HashMap();
		String idsCamposAlterados = StringUtils.getEmptyAsNull((String)data.get("idsCamposAlterados"));
		if( idsCamposAlterados == null ) return commandResponse;
		// Example: "A,B" stores the request values of A and B; an id with no value is stored as
		// null.
		String[] listaIdsCpAlterados = idsCamposAlterados.split(",");
		for( int i = 0; i < listaIdsCpAlterados.length; i++ ){
			campos.put(listaIdsCpAlterados[i], data.get(listaIdsCpAlterados[i]));
		}
		try {
			DWFFacade facade = Facade.getTelaFacade(ctx.getRequest().getSession());
			facade.updateGlobalParameterValues(campos, "mge.core");	
			commandResponse.addInfo("Parâmetros alterados com sucesso.");
			Map camposAtualizados = new HashMap();
			// idsCampos must be present whenever changes exist; a missing value fails here and,
			// like any failure in this block, is rethrown wrapped in a CommandException.
			String[] idsCampos =  ((String)data.get("idsCampos")).split(",");
			for( int j = 0; j < idsCampos.length; j++ ){
				ComponenteViewBean novoCampo = new ComponenteViewBean(idsCampos[j], (String)data.get(idsCampos[j]),true,false,0);
				camposAtualizados.put(idsCampos[j], novoCampo);
			}
			commandResponse.addRetPopulate(camposAtualizados);			
			return commandResponse;
		}catch (Exception e) {
			CommandException commandException = new CommandException(e);
			throw commandException;
		}
		
	}

	

}
