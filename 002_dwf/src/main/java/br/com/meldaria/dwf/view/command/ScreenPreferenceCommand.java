/*
 * Loads or saves a per-user screen preference through the DWF utilities facade, keyed by resource
 * id and the current authentication info. A "save" value of "S", in any case, stores the
 * preference text; any other value reads the stored text back into the response under
 * "preference". Failures are not thrown: the stack trace is printed and the message is returned
 * under "erro".
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.dwf.services.ServiceUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import com.meldaria.util.StringUtils;

import java.util.Map;

public class ScreenPreferenceCommand implements Command{
	
	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		final boolean isSave = "S".equalsIgnoreCase((String)data.get("save"));
        // A missing preference is saved as an empty string, while an empty resource id is passed
        // on as null.
        final String preferenceValue = StringUtils.getNullAsEmpty((String)data.get("preference"));
        final String resourceID = StringUtils.getEmptyAsNull((String)data.get("resourceID"));
        try { 	
        	AuthenticationInfo auth = Facade.getMgeFrontFacade().getAuthenticationInfo();
        	
        	DWFUtilsFacade dwfFacade = ServiceUtils.getDWFUtilsFacade();
        	
        	if (isSave) {
        		dwfFacade.saveScreenPreference( resourceID, preferenceValue, auth);	
        	} else {
        		commandResponse.addData("preference", dwfFacade.getScreenPreference(resourceID, auth));
        	} 
    	} catch (Exception e) {
    		e.printStackTrace();
    		commandResponse.addData("erro", e.getMessage());
    	}	
		return commandResponse;
	}

}
