/*
 * Makes sure each request has a UserApplication in its HTTP session before the rest of the filter
 * chain runs. Request, response and servlet context are first published through
 * ThreadLocalWrapper. Then, under a lock keyed by the mgeSession parameter, a missing
 * UserApplication is built from that parameter and the class name read in init. With no parameter,
 * the client is redirected to login and the request fails. SQL monitoring is then set up for the
 * session, and JDBCSpy's context is cleared on every exit.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.controller.util.UserApplicationHelper;
import br.com.meldaria.dwf.services.DefaultAuthenticator;
import br.com.meldaria.jape.dao.JDBCSpy;

import com.meldaria.util.ResourceLock;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DefaultMgeFilter implements Filter {
	/**
	 * Class name from the imp-user-application init parameter; init rejects a null or empty value,
	 * so it is set before any doFilter call.
	 */
	private String classUserApplication;

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		HttpSession session = request.getSession();
		String mgeSessionId = request.getParameter("mgeSession");

		ThreadLocalWrapper.setRequest(request);
		ThreadLocalWrapper.setResponse(response);
		ThreadLocalWrapper.setServletContext(session.getServletContext());

		try {
			ResourceLock.LockHandle lock = null;
			try {
				// The key is the class name, '_' and the parameter, e.g. id A1 gives
				// ...DefaultMgeFilter_A1, so requests of one MGE session check and build the
				// UserApplication one at a time; requests without the parameter all share the key
				// ending in _null.
				lock = ResourceLock.getLock(DefaultMgeFilter.class.getName() + '_' + mgeSessionId);
				UserApplication userApplication = (UserApplication) session
						.getAttribute("dwf.UserApplication");
				if (userApplication == null) {
					if (mgeSessionId == null) {
						DynamicUtil.redirectToLogin(request, response);
						// The redirect is written first; this exception then reaches the generic
						// catch below and becomes an IllegalStateException, so the chain is not
						// called.
						throw new Exception("Sessão MGE não iniciada.");
					} else {
						UserApplicationHelper.initUserApplication(request, response, mgeSessionId,
								this.classUserApplication);
					}
				}
			} finally {
				if (lock != null) {
					lock.release();
				}
			}

			// Runs after the lock is released and on every request, not only when the
			// UserApplication was just built.
			DefaultAuthenticator.configuraMonitoramentoSQL(session);

			filterChain.doFilter(servletRequest, servletResponse);
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			DynamicLog.getLog().info("erro interceptado pelo filtro");
			throw new IllegalStateException(e);
		} finally {
			JDBCSpy.clearCtx();
		}
	}

	public void init(FilterConfig fConfig) throws ServletException {
		this.classUserApplication = fConfig.getInitParameter("imp-user-application");
		if ((this.classUserApplication == null) || (this.classUserApplication.length() == 0)) {
			throw new ServletException("Parâmetro de classe implementadora de UserApplication é requerido.");
		}
	}

}
