/*
 * Authenticates web-service requests against the user's server-side session and then fills the
 * JAPE session context. isAuthenticated first looks for an MGEFrontFacade in the HTTP session.
 * Next it checks the session of a UserApplication, which it may create on the fly, and as a last
 * resort it tries auto-login. With a facade, it makes the facade's AuthenticationInfo current,
 * stores it on the ServiceContext and registers SQL monitoring. setupContext reads that stored
 * authentication, so it must run after a successful isAuthenticated. It loads the user record when
 * needed and writes user, group, company, time and session values into JapeSessionContext.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.dwf.controller.servlet.LauncherApplicationUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.controller.util.UserApplicationHelper;
import br.com.meldaria.jape.dao.JDBCSpy;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.KeepConnectionManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceAuthenticator;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DefaultAuthenticator implements ServiceAuthenticator {
    private static final String cryptKey = LauncherApplicationUtil.decryptString("");

    /**
     * Define o nome do atributo em sessão habilitado para armazenar o MGEFrontFacade realcionado ao usuário autenticado
     */
    public static final String MGE_FRONT_FACADE_SESSION_KEY = LauncherApplicationUtil.decryptString("");

    public void clearContext() {
        JDBCSpy.clearCtx();
    }

    /**
     * Método necessário para validar o token quando a requisição se der pelo módulo meldaria sas
     */
    public boolean checkValidity(final String token, String sessionid) throws Exception {
        // The token counts as valid by default, so without SAS every token is accepted. With SAS,
        // any exception from the session lookup or from the check makes it invalid.
        boolean valid = true;
        if (MGEUtils.isSasPresent()) {
            try {
                // The incoming HTTP session id is swapped for the id of its MGE session before SAS
                // validates the token.
                sessionid = ModuleMgr.getSingleton().getMgeSession(sessionid).getMgeSessionId();
                valid = SASComm.checkValidity(token, sessionid);
            } catch (Exception ex) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Ponto de configuração da sessão do usuário logado; nesta implementação não faz nada.
     */
    private void prepareSession(HttpSession session) { }

    /**
     * Método necessário para garantir que o login realizado tem permissão para realizar as operações em objetos e entidades do sistema,
     * esse método deve chamar o método setAutentication(AuthenticationInfo authenticationInfo) para ativar a autenticação
     *
     * @see AuthenticationInfo
     */
    public boolean isAuthenticated(ServiceContext ctx) {
        // Any AuthenticationInfo registered earlier is cleared first, so a request that fails here
        // leaves none current.
        AuthenticationInfo.unregistry();
        boolean logado = false;
        HttpSession session = ctx.getHttpRequest().getSession();

        String user = ctx.getHttpRequest().getParameter(LauncherApplicationUtil.decryptString(""));
        //tentar recuperar session
        MGEFrontFacade facade = (MGEFrontFacade)session.getAttribute(LauncherApplicationUtil.decryptString(""));
        if (facade == null) {
            UserApplication userApplication = null;
            userApplication = (UserApplication) session.getAttribute(LauncherApplicationUtil.decryptString(""));
            String userUserApplicationClassName = (String)ThreadLocalWrapper.get(UserApplicationHelper.USER_APPLICATION_CLASS_NAME_ID);
            // A UserApplication is built only when the session has none, a class name was placed
            // in the ThreadLocalWrapper, and the request carries the user parameter. A failure is
            // printed, and lookup then falls back to the HTTP session.
            if(userApplication == null && userUserApplicationClassName != null && user != null){
                try {
                    userApplication = UserApplicationHelper.initUserApplication(ctx.getHttpRequest(), null, user, userUserApplicationClassName);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            if(userApplication != null){
                // From here on, `session` is the MGE session held by the UserApplication, so the
                // facade lookup and the SQL-monitor setup below use that session.
                session = userApplication.getMgeContext().getMgeSession().getMgeSession();
                facade = (MGEFrontFacade)session.getAttribute(LauncherApplicationUtil.decryptString(""));
            } else {
                facade = (MGEFrontFacade)session.getAttribute(LauncherApplicationUtil.decryptString(""));
            }

        }
        if (facade == null) {
            try {
                // Auto-login is the last resort, and every exception in this block is ignored. If
                // tryAutoLogin returned a facade and a later registration step throws, that facade
                // is still used below.
                facade = KeepConnectionManager.tryAutoLogin(ctx.getHttpRequest());
                ModuleMgr.getSingleton().addMgeSession(ctx.getHttpRequest().getSession(), facade );
                ctx.getHttpRequest().getSession().setAttribute(LauncherApplicationUtil.decryptString(""), user);
            } catch (Exception e) {
            }
        }
        if (facade != null) {
            // configuraMonitoramentoSQL runs after logado is set. An IllegalStateException from it
            // therefore still turns the result to false, even though the authentication was
            // already made current and stored on the context.
            try {
                AuthenticationInfo authenticationInfo = facade.getAuthenticationInfo();
                authenticationInfo.makeCurrent();
                ctx.setAutentication(authenticationInfo);
                prepareSession(session);
                // The facade is exposed to the rest of the request under the MGEFrontFacade class
                // name.
                ctx.getHttpRequest().setAttribute(MGEFrontFacade.class.getName(), facade);
                logado = true;
                configuraMonitoramentoSQL(session);
            } catch (Exception e) {
                logado = false;
            }

        }

        return logado;
    }

    /**
     * Carrega o usuário autenticado, se necessário, e registra seus dados no contexto da sessão JAPE.
     */
    public void setupContext(ServiceContext ctx) throws Exception {
        HttpSession session = ctx.getHttpRequest().getSession();
        MGEFrontFacade facade = (MGEFrontFacade)session.getAttribute(LauncherApplicationUtil.decryptString(""));
        AuthenticationInfo authenticationInfo = (AuthenticationInfo)ctx.getAutentication();
        UsuarioVO usuVO = authenticationInfo.getUsuVO();
        // The user entity is loaded only when the AuthenticationInfo has no cached VO and the
        // session holds a facade. The loaded VO is stored back with setUsuVO, so later calls skip
        // the load.
        if (usuVO == null && facade != null) {
            Map pkUsuario = new HashMap();
            pkUsuario.put(LauncherApplicationUtil.decryptString(""), authenticationInfo.getUserID());
            DynamicVO loadEntityVO = (DynamicVO)((DWFCRUDFacade)facade.getDWFCrudFacade()).loadEntity(LauncherApplicationUtil.decryptString(""),
                    pkUsuario);
            usuVO = (UsuarioVO)loadEntityVO.wrapInterface(UsuarioVO.class);
            authenticationInfo.setUsuVO(usuVO);

        }
        // Without a user VO, no JAPE properties are set for this request.
        if (usuVO != null) {
            JapeSessionContext.putProperty(LauncherApplicationUtil.decryptString(""), authenticationInfo.getUserID());
            JapeSessionContext.putProperty(LauncherApplicationUtil.decryptString(""), authenticationInfo.getGroupID());
            // A null company code is stored as zero.
            JapeSessionContext.putProperty(LauncherApplicationUtil.decryptString(""), BigDecimalUtil.getValueOrZero(usuVO
                    .getCODEMP()));
            // Two different times are stored: the current timestamp here, and on the next line the
            // date from TimeUtils.getToday.
            JapeSessionContext.putProperty(LauncherApplicationUtil.decryptString(""), new Timestamp(System
                    .currentTimeMillis()));
            JapeSessionContext.putProperty(LauncherApplicationUtil.decryptString(""), new Timestamp(TimeUtils.getToday()));
            JapeSessionContext.putProperty(LauncherApplicationUtil.decryptString(""), usuVO);
            JapeSessionContext.putProperty(
                    LauncherApplicationUtil.decryptString(""),
                    authenticationInfo);
            JapeSessionContext.putProperty(
                    LauncherApplicationUtil.decryptString(""),
                    ModelSessionManager.getSingleton().getSession(authenticationInfo.getAuthenticationID()));
        }
    }

    /**
     * Registra o monitor de SQL da sessão, buscando-o na sessão MGE quando não estiver na sessão HTTP
     */
    public static void configuraMonitoramentoSQL(HttpSession session) {
        // The monitor is looked up in the HTTP session first, then in the MGE session registered
        // under the same session id. IllegalStateException is thrown only when the HTTP session
        // has no monitor and no MGE session exists for the id. When neither session holds a
        // monitor, nothing is registered.
        JDBCSpy.MonitorInfo minfo = (JDBCSpy.MonitorInfo)session.getAttribute(JDBCSpy.MonitorInfo.class.getName());
        if(minfo == null) {
            MGESession mgeSession  = ModuleMgr.getSingleton().getMgeSession(session.getId());
            if(mgeSession == null) throw new IllegalStateException(LauncherApplicationUtil.decryptString(""));
            minfo = (JDBCSpy.MonitorInfo) mgeSession.getMgeSession().getAttribute(JDBCSpy.MonitorInfo.class.getName());
        }
        if(minfo != null)
            JDBCSpy.registryMonitor(minfo);
    }

}
