/*
 * Authenticates web service calls by finding a front facade for the caller and making its
 * authentication current. isAuthenticated looks for the facade in the request's HTTP session, then
 * in the session of a UserApplication found or created for the mgeSession parameter, then through
 * an automatic login. On success it puts the AuthenticationInfo on the context and the facade on
 * the request. setupContext needs that authentication already on the context and fills
 * JapeSessionContext with the logged-in user's data, and checkValidity consults SASComm when SAS
 * is present.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.controller.util.UserApplicationHelper;
import br.com.meldaria.jape.dao.JDBCSpy;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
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
import br.com.meldaria.ws.HttpServiceBroker;
import br.com.meldaria.ws.ServiceAuthenticator;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DefaultAuthenticator implements ServiceAuthenticator {
	public static final String MGE_FRONT_FACADE_SESSION_KEY = "MGEFrontFacade";
	private static final String MGE_PING_URL = "http://localhost:8080/mge/ping.mge";

	public boolean isAuthenticated(ServiceContext ctx) {
		AuthenticationInfo.unregistry();
		boolean result = false;

		HttpSession httpSession = ctx.getHttpRequest().getSession();
		String mgeSessionId = ctx.getHttpRequest().getParameter("mgeSession");
		MGEFrontFacade facade = (MGEFrontFacade) httpSession.getAttribute("MGEFrontFacade");
		
		if (facade == null) {
			UserApplication userApplication = (UserApplication) httpSession.getAttribute("dwf.UserApplication");
			String classUserApplication = (String) ThreadLocalWrapper.get(UserApplicationHelper.USER_APPLICATION_CLASS_NAME_ID);
			// A UserApplication is created only when the session lacks one and both the class name
			// held in ThreadLocalWrapper and the mgeSession parameter are present; a failure is
			// printed and the lookup goes on.
			if (userApplication == null && classUserApplication != null && mgeSessionId != null) {
				try {
					userApplication = UserApplicationHelper.initUserApplication(ctx.getHttpRequest(), null, mgeSessionId, classUserApplication);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (userApplication != null) {
				// From here httpSession refers to the user application's linked session, and that
				// is the session later passed to configuraMonitoramentoSQL.
				httpSession = userApplication.getMgeContext().getMgeSession().getMgeSession();
				facade = (MGEFrontFacade) httpSession.getAttribute("MGEFrontFacade");
			} else {
				facade = (MGEFrontFacade) httpSession.getAttribute("MGEFrontFacade");
			}
			
		}
		if(facade==null) {
             try {
            	facade=KeepConnectionManager.tryAutoLogin(ctx.getHttpRequest());
            	ModuleMgr.getSingleton().addMgeSession(ctx.getHttpRequest().getSession(), facade);
                ctx.getHttpRequest().getSession().setAttribute("br.com.meldaria.modulemgr.MGESession.id",mgeSessionId); 
               }catch(Exception e1) {
             }
		}
		if (facade != null) {
			// Any exception from here on, including the IllegalStateException from
			// configuraMonitoramentoSQL, is printed and leaves the result false.
			try {
				AuthenticationInfo authenticationInfo = facade.getAuthenticationInfo();
				authenticationInfo.makeCurrent();
				ctx.setAutentication(authenticationInfo);

				pingMgeHttpSession(httpSession);

				ctx.getHttpRequest().setAttribute(MGEFrontFacade.class.getName(), facade);
				if (!HttpServiceBroker.isDirectCall()) {
					configuraMonitoramentoSQL(httpSession);
				}
				result = true;
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Looks for a JDBCSpy.MonitorInfo in the given session, then in the session of the MGESession
	 * registered under that session's id; it throws IllegalStateException when no MGESession is
	 * registered and registers nothing when neither session holds a monitor.
	 */
	public static void configuraMonitoramentoSQL(HttpSession thisSession) {
		JDBCSpy.MonitorInfo mi = (JDBCSpy.MonitorInfo) thisSession.getAttribute(JDBCSpy.MonitorInfo.class.getName());
		if (mi == null) {
			MGESession sessaoMge = ModuleMgr.getSingleton().getMgeSession(thisSession.getId());
			if (sessaoMge == null) {
				throw new IllegalStateException("Sessão MGE não iniciada ao tentar configurar monitoramento de query");
			}

			HttpSession mgeSession = sessaoMge.getMgeSession();
			mi = (JDBCSpy.MonitorInfo) mgeSession.getAttribute(JDBCSpy.MonitorInfo.class.getName());
		}

		if (mi != null) {
			JDBCSpy.registryMonitor(mi);
		}
	}

	private void pingMgeHttpSession(HttpSession httpSession) {
	}

	public void clearContext() {
		JDBCSpy.clearCtx();
	}

	/**
	 * Expects isAuthenticated to have set an AuthenticationInfo on the context first; the facade
	 * comes from the request's own session, not from a user application's session.
	 */
	public void setupContext(ServiceContext ctx) throws Exception {
		HttpSession httpSession = ctx.getHttpRequest().getSession();
		MGEFrontFacade facade = (MGEFrontFacade) httpSession.getAttribute("MGEFrontFacade");

		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
		UsuarioVO usuVO = authInfo.getUsuVO();

		// When no user record is cached, it is loaded from the Usuario entity with CODUSU equal to
		// the user id and stored on authInfo, so later calls skip the load.
		if (usuVO == null && facade != null) {
			Map<String, Object> pk = new HashMap<String, Object>();

			pk.put("CODUSU", authInfo.getUserID());

			EntityVO usuEntity = ((DWFCRUDFacade) facade.getDWFCrudFacade()).loadEntity("Usuario", pk);
			usuVO = (UsuarioVO) ((DynamicVO) usuEntity).wrapInterface(UsuarioVO.class);

			authInfo.setUsuVO(usuVO);
		}

		// With no user record, for example when this session holds no facade, no session
		// properties are set.
		if (usuVO != null) {
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
			JapeSessionContext.putProperty("grupo_usu_logado", authInfo.getGroupID());
			JapeSessionContext.putProperty("emp_usu_logado", BigDecimalUtil.getValueOrZero(usuVO.getCODEMP()));

			JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
			JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));

			JapeSessionContext.putProperty("usuarioVO", usuVO);
			JapeSessionContext.putProperty("authInfo", authInfo);
			JapeSessionContext.putProperty("modelSession",
					ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
		}
	}

	/**
	 * The result stays true unless SAS is present and SASComm.checkValidity returns, using the MGE
	 * session id registered for the given HTTP session id; an exception in that path leaves it
	 * true.
	 */
	public boolean checkValidity(String resourceId, String sessionId) throws Exception {
		boolean isValid = true;

		if (MGEUtils.isSasPresent()) {
			try {
				String mgeSessionId = ModuleMgr.getSingleton().getMgeSession(sessionId).getMgeSessionId();

				isValid = SASComm.checkValidity(resourceId, mgeSessionId);
			} catch (Exception e) {
			}
		}

		return isValid;
	}
}
