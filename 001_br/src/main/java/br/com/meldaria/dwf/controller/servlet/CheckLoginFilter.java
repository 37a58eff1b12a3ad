/*
 * Guards each request in a fixed order. On Tomcat it first checks the Java runtime version and may
 * redirect to a static warning page. Otherwise it lets through paths in a fixed allow set or
 * requests with a valid session, and sends the rest to login. Requests that pass are wrapped in
 * HttpRequestDwr with a marked input stream and bound to ThreadLocalWrapper. When the session
 * holds a UserApplication, its MGE session gets SQL monitoring and its AuthenticationInfo made
 * current before the chain runs. The JDBCSpy context is cleared after every request, whatever the
 * outcome.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.UserApplication;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.services.DefaultAuthenticator;
import br.com.meldaria.jape.dao.JDBCSpy;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CheckLoginFilter implements Filter {

	/**
	 * Set by init and read on every doFilter call to reach the ServletContext; destroy sets it
	 * back to null.
	 */
	private FilterConfig filterConfig = null;
	
	/**
	 * Matched exactly against request.getServletPath(); a request for one of these paths skips
	 * session validation but still goes down the chain.
	 */
	private static Set<String> allowedResources = new HashSet<String>();

	static {
		allowedResources.add("/avisoManutencaoProgramada.jsp");
		allowedResources.add("/resourceLoginBanner");
		allowedResources.add("/UsuarioAutorizadoGoogle.jsp");
		allowedResources.add("/monitoring");
	}
	
	
    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy(){
    	filterConfig = null;
    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

    	ServletContext servletContext = filterConfig.getServletContext();
    	String serverInfo = servletContext.getServerInfo();
    	
    	//No Tomcat, redireciona para a página de aviso quando a versão do Java é incompatível
    	if(serverInfo.startsWith("Apache Tomcat")) {
    		String javaVersion = System.getProperty("java.runtime.version");
    		// Only the first three characters of java.runtime.version are parsed: "1.7.0_80" gives
    		// 1.7, compareTo returns 1 and the request goes on, while any value of 1.8 or more
    		// gives 0 or -1 and triggers the redirect.
    		if(Double.valueOf("1.8").compareTo(Double.valueOf(javaVersion.substring(0,3))) < 1) {
    			HttpServletResponse httpResponse  = (HttpServletResponse)servletResponse;
    			// The warning page depends on the application profile; after either redirect the
    			// request never reaches the chain.
    			if(ApplicationProfileManager.getInstance().isMeldariaW()) {
    				httpResponse.sendRedirect("/mge/java_incompativel_meldaria.html");    				
    			}else {
    				httpResponse.sendRedirect("/mge/java_incompativel_jiva.html");
    			}
    			return;
    		}
    	}
    	
        final HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletRequest requestWrapper = null;
        boolean dwrRequest = false;
        try {
        	requestWrapper = new HttpRequestDwr(request);

        	//marca o inputstream para que possa ser relido
        	requestWrapper.getInputStream().mark(2048);

        	dwrRequest = true;
        	
        	boolean needCheck = !allowedResources.contains(request.getServletPath());
        	
        	// A failed check redirects to login without calling the chain, so the thread locals
        	// below stay unset for that request.
        	if (needCheck && !ValidaLoginSession.validaSessaoHttp(request)) {
        		DynamicUtil.redirectToLogin(request, (HttpServletResponse) servletResponse);
        	} else {
                // Bound to the current thread so code further down can reach request and response
                // without parameters.
                ThreadLocalWrapper.setRequest(request);
                ThreadLocalWrapper.setResponse((HttpServletResponse) servletResponse);
				
				HttpSession mgeSession = getMgeSession(request);
				
				// Requests without a UserApplication in the session go down the chain without SQL
				// monitoring or authentication setup.
				if(mgeSession != null) {
					DefaultAuthenticator.configuraMonitoramentoSQL(mgeSession);
					registryAuthenticationInfo(mgeSession);	
				}
				
                // dwrRequest is true by this point, since it is set only after wrapping and
                // marking succeed, so the chain receives the wrapper.
                filterChain.doFilter(dwrRequest ? requestWrapper : servletRequest, servletResponse);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	// IOException, ServletException and unchecked exceptions are rethrown unchanged after
        	// the stack trace is printed; any other checked exception is wrapped in a
        	// ServletException.
        	if (e instanceof IOException) throw (IOException) e;
        	if (e instanceof ServletException) throw (ServletException) e;
        	if (e instanceof RuntimeException) throw (RuntimeException) e;
        	throw new ServletException(e);
		} finally{
            // Runs on every path, including redirects and exceptions.
            JDBCSpy.clearCtx();
        }
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    	this.filterConfig = filterConfig;
    }
    
	/**
	 * request.getSession() creates an HTTP session when none exists; null is returned only when
	 * that session holds no "dwf.UserApplication" attribute.
	 */
	private HttpSession getMgeSession(HttpServletRequest request) {
		HttpSession sessionFilha = request.getSession();
		UserApplication userApplication = (UserApplication)sessionFilha.getAttribute("dwf.UserApplication");
		HttpSession mgeSession = null;
		
		if(userApplication != null) {
			mgeSession = userApplication.getMgeContext().getMgeSession().getMgeSession();
		}		
		return mgeSession;
	}

	private String buildUrl(HttpServletRequest request) {
		return "http://localhost:8080" + "/mge/ping.mge";
	}

	/**
	 * An AuthenticationInfo that is already current is left untouched; otherwise one is taken from
	 * the "MGEFrontFacade" attribute of the MGE session. Exceptions are swallowed, so the request
	 * proceeds without authentication info rather than failing.
	 */
	private void registryAuthenticationInfo(HttpSession mgeSession) {
		try {
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
			if (mgeSession != null && authInfo == null) {
				MGEFrontFacade facade = (MGEFrontFacade)mgeSession.getAttribute("MGEFrontFacade");
				if (facade != null) {
					authInfo = facade.getAuthenticationInfo();
					if (authInfo != null)
						authInfo.makeCurrent();
				}
			}
		} catch (Exception e) {}
	}       
}
