/*
 * Handles a login request: it resolves the user name from the request data, opens a persistence
 * session for that user, builds a front facade and attaches it to the HTTP session, then writes
 * session attributes and cookies and picks the forward page. All work after the user check runs in
 * one try block whose finally closes the session handle, whether the login succeeds, returns early
 * or fails. A missing user throws CommandException before the try. Other exceptions are caught: a
 * cause of type ManutencaoProgramadaException switches the forward, and anything else becomes an
 * error message built from the first SQLException or from getRootCauseMessage.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.servlet.LauncherApplicationUtil;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.labs.loginunico.LoginUnicoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ManutencaoProgramadaException;
import br.com.meldaria.modelcore.util.ManutencaoProgramadaUtil;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no instance state; its only field is the static flag below.
 */
public class LoginCommand implements Command {

    /**
     * Read once, when the class loads, from a system property with a default value, so later
     * changes to the property do not reach this class; when true, a successful login also calls
     * LoginUnicoHelper.doLoginAsync.
     */
    private static boolean loginUnicoEnabled = Boolean.parseBoolean(System.getProperty(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString("")));

    @Override
    public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
        AbstractCommandResponse commandResponse = new CommandResponseImpl();
        JapeSession.SessionHandle hnd = null;
        // An empty value is turned into null by getEmptyAsNull before MGEAuthorization.resolveUser
        // sees it.
        String usuario = MGEAuthorization.resolveUser(StringUtils.getEmptyAsNull((String) data.get(LauncherApplicationUtil.decryptString(""))));
        // Resolved only when its data entry is non-empty; otherwise it stays null and is passed as
        // null to initMgeFrontFacade.
        String requestUser = (StringUtils.getEmptyAsNull((String) data.get(LauncherApplicationUtil.decryptString(""))) != null ? MGEAuthorization.resolveUser(StringUtils.getEmptyAsNull((String) data.get(LauncherApplicationUtil.decryptString("")))) : null);
        // Compared case-insensitively further down: any other value, including null, makes the
        // last argument of initMgeFrontFacade true, because equalsIgnoreCase(null) is false.
        String pIgnoreDBMarkLogin = StringUtils.getEmptyAsNull((String) data.get(LauncherApplicationUtil.decryptString("")));
        HttpSession session = ctx.getRequest().getSession();
        if (usuario == null) {
            throw new CommandException(LauncherApplicationUtil.decryptString(""));
        }
        // Upper-casing comes after the null check, so the session handle and the facade both get
        // the normalized name.
        usuario = usuario.toUpperCase();
        try {
            HttpServletRequest req = ctx.getRequest();
            Cookie[] cookies = req.getCookies();
            // From here on every exit, including the early return and every exception, passes
            // through the finally block that closes this handle.
            hnd = JapeSession.open(usuario);
            // A request without cookies is treated as an error; the exception is caught below and
            // turned into a message in the response, not thrown.
            if (cookies == null) {
                throw new Exception(LauncherApplicationUtil.decryptString(""));
            }
            // Name-to-value map, used later to test for the marker cookie; if two cookies share a
            // name, the later one wins.
            Map<String, String> cookieMap = new HashMap<String, String>();
            for (int i = 0; i < cookies.length; i++) {
                cookieMap.put(cookies[i].getName(), cookies[i].getValue());
            }
            String hostname = ctx.getRequest().getRemoteHost();
            String addr = ctx.getRequest().getRemoteAddr();
            String baseURL = req.getHeader(LauncherApplicationUtil.decryptString(""));
            // Stored when the header is present and removed when it is absent, so a value left by
            // an earlier login in this session does not linger.
            setOrRemoveAttribute(session, LauncherApplicationUtil.decryptString(""), baseURL);
            JapeSession.putProperty(LauncherApplicationUtil.decryptString(""), session.getId());
            // If the session already holds authentication info and the SAS connection is up, the
            // session id is reported as terminated before a new facade is attached to it.
            if ((AuthenticationInfo) session.getAttribute(LauncherApplicationUtil.decryptString("")) != null && SASComm.isConnectionOK()) {
                SASComm.sessionTerminated(session.getId());
            }
            MGEFrontFacade frontFacade = Facade.initMgeFrontFacade(usuario, requestUser, hostname, addr,
                    !LauncherApplicationUtil.decryptString("").equalsIgnoreCase(pIgnoreDBMarkLogin));
            ModuleMgr.getSingleton().addMgeSession(session, frontFacade);
            session.setAttribute(LauncherApplicationUtil.decryptString(""), frontFacade.getAuthenticationInfo());
            HttpServletResponse resp = ctx.getResponse();
            // A non-empty contact name decides whether replaceInfo runs and which of two values
            // the cookie below gets.
            boolean hasContactName = (StringUtils.getEmptyAsNull(frontFacade.getAuthenticationInfo().getNomeContato()) != null);
            if (hasContactName) {
                try {
                    // If this call fails, the login is undone: the message goes into the response
                    // data, the session is invalidated, cookies whose lower-cased name matches are
                    // sent back with max age 0, and the method returns without a forward.
                    MGEAuthorization.replaceInfo(StringUtils.getEmptyAsNull((String) data.get(LauncherApplicationUtil.decryptString("")))
                            , LauncherApplicationUtil.decryptString(""));
                } catch (Exception e) {
                    e.printStackTrace();
                    commandResponse.addData(LauncherApplicationUtil.decryptString(""), e.getMessage());
                    req.getSession().invalidate();

                    if (cookieMap != null) {
                        for (int i = 0; i < cookies.length; i++) {
                            if (LauncherApplicationUtil.decryptString("").equals(cookies[i].getName())) {
                                LauncherApplicationUtil.decryptString("").equals(cookies[i].getValue());
                            }
                            String cookieName = cookies[i].getName();
                            if (cookieName.toLowerCase().equals(LauncherApplicationUtil.decryptString(""))) {
                                cookies[i].setMaxAge(0);
                                cookies[i].setPath(LauncherApplicationUtil.decryptString(""));
                                resp.addCookie(cookies[i]);
                            }
                        }
                    }
                    return commandResponse;
                }
            }
            Cookie newCookie = new Cookie(LauncherApplicationUtil.decryptString(""),
                    hasContactName ? LauncherApplicationUtil.decryptString("") : LauncherApplicationUtil.decryptString(""));
            // 0x7fffffff is Integer.MAX_VALUE seconds, so the browser keeps the cookie for as long
            // as it can.
            newCookie.setMaxAge(0x7fffffff);
            newCookie.setPath(LauncherApplicationUtil.decryptString(""));
            resp.addCookie(newCookie);
            session.removeAttribute(LauncherApplicationUtil.decryptString(""));
            session.removeAttribute(LauncherApplicationUtil.decryptString(""));
            // Uses the same null-removes rule as the base URL attribute.
            setOrRemoveAttribute(session, LauncherApplicationUtil.decryptString(""), req.getRemoteHost());

            // Default forward, kept when the marker cookie is absent.
            String forward = LauncherApplicationUtil.decryptString("");

            // getNullAsEmpty lets the substring tests below run on an empty string when the header
            // was missing, where a null would throw.
            String upperCaseBaseURL = StringUtils.getNullAsEmpty(baseURL).toUpperCase();

            // The forward page depends on the base URL when the marker cookie is present
            if (cookieMap.containsKey(LauncherApplicationUtil.decryptString(""))) {
                // The first branch whose fragment is found wins, so the order of these tests
                // matters when the URL contains more than one fragment.
                if (upperCaseBaseURL.toUpperCase().indexOf(LauncherApplicationUtil.decryptString("")) > -1) {
                    if (upperCaseBaseURL.toUpperCase().indexOf(LauncherApplicationUtil.decryptString("")) > -1) {
                        forward = LauncherApplicationUtil.decryptString("");
                    } else if (upperCaseBaseURL.toUpperCase().indexOf(LauncherApplicationUtil.decryptString("")) > -1) {
                        forward = LauncherApplicationUtil.decryptString("");
                    } else {
                        forward = LauncherApplicationUtil.decryptString("");
                    }
                } else if (upperCaseBaseURL.indexOf(LauncherApplicationUtil.decryptString("")) > -1) {
                    forward = LauncherApplicationUtil.decryptString("");
                } else if (upperCaseBaseURL.toUpperCase().indexOf(LauncherApplicationUtil.decryptString("")) > -1) {
                    forward = LauncherApplicationUtil.decryptString("");
                } else {
                    forward = LauncherApplicationUtil.decryptString("");
                }
            }

            // A cookie with a null value and max age 0 tells the browser to delete any cookie of
            // that name.
            Cookie newCookieMarca = new Cookie(LauncherApplicationUtil.decryptString(""), null);
            newCookieMarca.setMaxAge(Integer.valueOf(0));
            resp.addCookie(newCookieMarca);

            if (MGEUtils.isSasPresent()) {
                // split takes its separator as a regular expression. Only the first two parts are
                // stored, and only when there are at least two; for example, three parts store
                // parts 0 and 1 and drop the third.
                String mobileMessageInfo = StringUtils.getEmptyAsNull((String) data.get(LauncherApplicationUtil.decryptString("")));
                if (mobileMessageInfo != null) {
                    String[] mobileMessage = mobileMessageInfo.split(LauncherApplicationUtil.decryptString(""));
                    if (mobileMessage.length >= 2) {
                        session.setAttribute(LauncherApplicationUtil.decryptString(""), mobileMessage[0]);
                        session.setAttribute(LauncherApplicationUtil.decryptString(""), mobileMessage[1]);
                    }
                }
            }
            // Runs a database query; any failure inside counts as false, so this step never aborts
            // the login.
            if (isLoginFlagSet()) {
                session.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
            }
            // Login time in milliseconds since the epoch.
            setOrRemoveAttribute(session, LauncherApplicationUtil.decryptString(""), Long.valueOf(System.currentTimeMillis()));

            if (loginUnicoEnabled) LoginUnicoHelper.doLoginAsync(frontFacade.getAuthenticationInfo());

            // The forward is set only on this success path; the error paths leave it unset or set
            // their own.
            commandResponse.setForward(forward);
            session.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
        } catch (Exception e) {
            // Checked first and returned at once, without printing the stack trace; the finally
            // block still closes the handle.
            if (ExceptionIterator.isCausedBy(e, ManutencaoProgramadaException.class)) {
                commandResponse.setForward(LauncherApplicationUtil.decryptString(""));
                session.setAttribute(LauncherApplicationUtil.decryptString(""), ManutencaoProgramadaUtil.getManutencaoAtiva());
                return commandResponse;
            }
            e.printStackTrace();
            String msg = e.getMessage();
            if (ExceptionIterator.isCausedBy(e, SQLException.class)) {
                // The callback accepts only SQLException, so the throwable returned is the first
                // SQLException found in the chain; isCausedBy above has already shown that one is
                // present.
                SQLException sqlException = (SQLException) ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
                    public boolean onNextCause(Throwable th) {
                        if (th instanceof SQLException)
                            return true;
                        return false;
                    }
                });
                msg = LauncherApplicationUtil.decryptString("");
                // The SQL message is appended to the fixed prefix only when it is non-empty and
                // lacks the tested marker; otherwise the first meaningful cause message is
                // appended, if there is one.
                if (StringUtils.getEmptyAsNull(sqlException.getMessage()) == null || sqlException.getMessage().indexOf(LauncherApplicationUtil.decryptString("")) >= 0) {
                    if (getRootCauseMessage(e) != null)
                        msg = msg + LauncherApplicationUtil.decryptString("") + getRootCauseMessage(e);
                } else {
                    msg = msg + LauncherApplicationUtil.decryptString("") + sqlException.getMessage();
                }
            } else if (StringUtils.getEmptyAsNull(msg) == null || msg.indexOf(LauncherApplicationUtil.decryptString("")) >= 0) {
                msg = LauncherApplicationUtil.decryptString("");
                if (getRootCauseMessage(e) != null)
                    msg = msg + LauncherApplicationUtil.decryptString("") + getRootCauseMessage(e);
            }
            // The failure reaches the client as response data, not as a thrown CommandException.
            commandResponse.addData(LauncherApplicationUtil.decryptString(""), msg);
        } finally {
            // hnd is still null here if JapeSession.open threw.
            JapeSession.close(hnd);
        }
        return commandResponse;
    }

    // Runs a native query and reports whether its first column is positive
    private boolean isLoginFlagSet() throws Exception {
        // Only a first row whose first column is above zero yields true; no row, zero, a negative
        // value or any exception yields false.
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            ResultSet rs = sql.executeQuery(LauncherApplicationUtil.decryptString(""));
            if (rs.next()) {
                return (rs.getInt(1) > 0);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Called with jdbc on every path, even when getJdbcWrapper threw and jdbc is still
            // null.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns the message of the first throwable the iterator accepts, meaning one whose message
     * is non-empty and does not contain "<sem mensagem"; returns null when none qualifies.
     */
    private String getRootCauseMessage(Exception e) {
        e = (Exception) ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
            public boolean onNextCause(Throwable th) {
                if (StringUtils.getEmptyAsNull(th.getMessage()) != null && th.getMessage().indexOf("<sem mensagem") < 0)
                    return true;
                return false;
            }
        });
        if (e != null)
            return e.getMessage();
        return null;
    }

    /**
     * A null value removes the attribute instead of storing null, so a missing header or host
     * clears a value left by an earlier request.
     */
    private void setOrRemoveAttribute(HttpSession session, String atributo, Object valor) {
        if (valor == null) {
            session.removeAttribute(atributo);
        } else {
            session.setAttribute(atributo, valor);
        }
    }
}
