/*
 * Logs a user out of a module. It takes the empty response from LogoutCommand, invalidates the
 * HTTP session, expires the jsessionid cookie and sets a redirect whose query parameter depends on
 * how the user signed in. The front facade is fetched before invalidation, because an invalidated
 * session can no longer be read and the facade's authentication info is still needed to choose the
 * redirect. Any failure is printed and swallowed, and the response is returned with whatever was
 * set up to that point.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutModuloCommand extends LogoutCommand {

    @Override
    public AbstractCommandResponse execute(CommandContext ctx, Map args) throws CommandException {
        AbstractCommandResponse resp = super.execute(ctx, args);

        HttpServletRequest req = ctx.getRequest();
        HttpServletResponse res = ctx.getResponse();
        MGEFrontFacade frontFacade = null;

        try {
            frontFacade = Facade.getMgeFrontFacade(req.getSession());

            req.getSession().invalidate();

            Cookie[] cookies = req.getCookies();
            boolean isB2B = false;
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    if ("".equals(cookies[i].getName())) {
                        isB2B = "".equals(cookies[i].getValue());
                    }

                    String cookieName = cookies[i].getName();

                    // The name is compared in lower case; the matching cookie is sent back with
                    // max age 0 and path "/" so the browser deletes it.
                    if (cookieName.toLowerCase().equals("jsessionid")) {
                        cookies[i].setMaxAge(0);
                        cookies[i].setPath("/");

                        res.addCookie(cookies[i]);
                    }
                }
            }

            // Clears the forward and leaves navigation to the redirect set below.
            resp.setForward(null);

            AuthenticationInfo auth = frontFacade.getAuthenticationInfo();

            // An absent property means false; otherwise its toString is parsed by Boolean.valueOf,
            // so only a case-insensitive "true" counts.
            boolean isLoginSingleSignOn = auth.getProperty("usuario.lsso") == null ? false : Boolean.valueOf(auth.getProperty("usuario.lsso").toString()).booleanValue();
            String parameterTrocarUsuario;
            if (isLoginSingleSignOn) {
                // Example: a single sign-on login with usrchng=TRUE gets ri=usrchng, and with any
                // other value or no parameter it gets ri=lsso; other logins get ri=fsso.
                parameterTrocarUsuario = "true".equalsIgnoreCase(req.getParameter("usrchng")) ? "ri=usrchng" : "ri=lsso";
            } else {
                parameterTrocarUsuario = "ri=fsso";
            }

            if (isB2B) {
                resp.setRedirect("");
            } else {
                resp.setRedirect("" + parameterTrocarUsuario);
            }
        } catch (Exception e) {
            // The exception is only printed; the caller still gets resp, with no redirect if the
            // failure came before it was set.
            e.printStackTrace();
        }

        return resp;
    }
}
