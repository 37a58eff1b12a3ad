/*
 * Records the client machine's identity on the logged-in user's authentication data and picks the
 * next page. If access requires release and the PC is still not released, the next page is
 * cadastrarPC.jsp; otherwise it is system.jsp. Any failure is reported as an 'erro' data entry,
 * with no forward set.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class IdentificarPCCommand implements Command{
	
    public AbstractCommandResponse execute( CommandContext ctx, Map data )
			throws CommandException
	{
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		
		// Empty strings become null. Only infoPC, clientIP and clientMAC are required below, so
		// clientName may stay null and is still copied onto the session data.
		String infoPC = StringUtils.getEmptyAsNull((String)data.get("infoPC"));
        String clientIP = StringUtils.getEmptyAsNull((String)data.get("clientIp"));
        String clientName = StringUtils.getEmptyAsNull((String)data.get("clientName"));
        String clientMAC = StringUtils.getEmptyAsNull((String)data.get("clientMAC"));
        
        try {
	        if (StringUtils.isEmpty(infoPC) || StringUtils.isEmpty(clientIP) || StringUtils.isEmpty(clientMAC)) {
	            throw new IllegalArgumentException("Informações sobre a máquina inválidas!");
	        }
            MGEFrontFacade facade = Facade.getMgeFrontFacade();
            facade.getAuthenticationInfo();
            HttpSession session = ctx.getRequest().getSession();
            // The AuthenticationInfo held under 'usuarioLogado' is updated in place, and no
            // setAttribute follows. The object the session already holds is what carries the new
            // client data.
            AuthenticationInfo authInfo = (AuthenticationInfo) session.getAttribute("usuarioLogado");
            authInfo.setClientIP(clientIP);
            authInfo.setClientName(clientName);
            authInfo.setClientMAC(clientMAC);
            // The IP and host name are copied into the 'sas.client.*' session attributes only when
            // MGEUtils.isSasPresent() is true.
            if (MGEUtils.isSasPresent()) {
                session.setAttribute("sas.client.ip",authInfo.getClientIP());
                session.setAttribute("sas.client.hostname",authInfo.getClientName());
            }
			// When release is required, the raw infoPC is passed to registrarPC before the release
			// flag is checked. If the PC is still not released, the method returns early, so
			// atualizaIPLog and setClientIdentified(true) are skipped.
			if(authInfo.isAcessoExigeLiberacao()){
				facade.registrarPC(infoPC);
				if(!authInfo.isAcessoPCLiberado()){
				    commandResponse.setForward("/mge/cadastrarPC.jsp");
                    return commandResponse;
				}   
			}
			facade.atualizaIPLog();
			authInfo.setClientIdentified(true);
            commandResponse.setForward("/mge/system.jsp");
        }catch (Exception e) {
            e.printStackTrace();
            commandResponse.addData("erro",e.getMessage());
        }
				
		return commandResponse;
	}


}
