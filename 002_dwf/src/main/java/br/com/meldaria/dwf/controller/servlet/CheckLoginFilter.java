/*
 * Guards each request. On Tomcat it first checks the running Java version and redirects to a
 * compatibility page when the check fires. It then lets listed servlet paths through and sends any
 * other request without a valid session to the login page. For an accepted request it stores the
 * request and response in thread locals, configures SQL monitoring from the user's MGE session,
 * makes the user's AuthenticationInfo current and passes a wrapped request down the chain. init
 * must run before doFilter, because the Tomcat check reads the saved FilterConfig.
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
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CheckLoginFilter implements Filter {

   private FilterConfig filterConfig;
   /**
    * Entries are compared by equality with getServletPath(), so only a path exactly equal to one
    * of them skips the session check.
    */
   private static Set<String> allowedResources = new HashSet<String>();

   static {
       allowedResources.add("/avisoManutencaoProgramada.jsp");
       allowedResources.add("/resourceLoginBanner");
       allowedResources.add("/UsuarioAutorizadoGoogle.jsp");
       allowedResources.add("/monitoring");
   }

   public void destroy() {
       this.filterConfig = null;
   }

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
           ServletException {

       //verifica a versao da jvm caso tomcat
       String serverInfo = filterConfig.getServletContext().getServerInfo();
       if (serverInfo.startsWith("Apache Tomcat")) {
           String javaVersion = System.getProperty("java.runtime.version");
           // The first three characters of java.runtime.version are parsed as a number, and the
           // redirect fires when that number is 1.8 or higher. For example, '1.8.0_292' gives 1.8
           // and redirects, '1.7.0_80' gives 1.7 and continues, and '11.0.2' gives '11.', which
           // parses as 11.0 and redirects.
           if (Double.valueOf("1.8").compareTo(Double.valueOf(javaVersion.substring(0, 3))) < 1) {

               HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

               // The page chosen depends on the application profile, and the return keeps the
               // chain from running after the redirect.
               if (ApplicationProfileManager.getInstance().isMeldariaW()) {
                   httpResponse.sendRedirect("/mge/java_incompativel_meldaria.html");
               }
               else {
                   httpResponse.sendRedirect("/mge/java_incompativel_jiva.html");
               }
               return;
           }

       }

       HttpServletRequest request = (HttpServletRequest) servletRequest;
       HttpServletRequest requestWrapper = null;
       boolean dwrRequest = false;
       try {
           // The wrapper's input stream is marked with a 2048-byte read limit. dwrRequest is set
           // only after both steps succeed, and any failure goes to the catch, so the chain is
           // only ever given the wrapper.
           requestWrapper = new HttpRequestDwr(request);
           requestWrapper.getInputStream().mark(2048);
           dwrRequest = true;
           boolean needCheck = !allowedResources.contains(request.getServletPath());

           if (needCheck && !ValidaLoginSession.validaSessaoHttp(request)) {
               DynamicUtil.redirectToLogin(request, (HttpServletResponse) servletResponse);
           }
           else {
               ThreadLocalWrapper.setRequest(request);
               ThreadLocalWrapper.setResponse((HttpServletResponse) servletResponse);
               HttpSession mgeSession = getMgeSession(request);
               // SQL monitoring is set up only for users whose session holds a UserApplication; the
               // user of a plain web login is taken from the request's own session.
               if (mgeSession != null) {
                   DefaultAuthenticator.configuraMonitoramentoSQL(mgeSession);
               }
               // This uses the main session from MgeContext rather than the session found above.
               // Registration is skipped when a current AuthenticationInfo already exists.
               registryAuthenticationInfo(MgeContext.getMainSession(request));
               filterChain.doFilter(dwrRequest ? requestWrapper : servletRequest, servletResponse);
           }
       }
       catch (Exception e) {
           // Any exception, including one thrown by later filters or the servlet, is printed and
           // passed on to the container.
           e.printStackTrace();
           if (e instanceof IOException) {
               throw (IOException) e;
           }
           if (e instanceof ServletException) {
               throw (ServletException) e;
           }
           if (e instanceof RuntimeException) {
               throw (RuntimeException) e;
           }
           throw new ServletException(e);
       }
       finally {
           // Cleared on every path, so the JDBC spy context and the user do not carry over to the
           // next request on this thread.
           JDBCSpy.clearCtx();
           AuthenticationInfo.unregistry();
       }
   }

   public void init(FilterConfig filterConfig) throws ServletException {
       this.filterConfig = filterConfig;
   }

   /**
    * Follows the request session's dwf.UserApplication attribute to its MGE session and returns
    * null when the attribute is absent. Calling getSession() creates a session if none exists.
    */
   private HttpSession getMgeSession(HttpServletRequest request) {
       HttpSession sessionFilha = request.getSession();
       UserApplication userApplication = (UserApplication) sessionFilha.getAttribute("dwf.UserApplication");

       HttpSession mgeSession = null;
       if (userApplication != null) {
           mgeSession = userApplication.getMgeContext().getMgeSession().getMgeSession();
       }
       return mgeSession;
   }

   private String buildUrl(HttpServletRequest request) {
       return "http://localhost:8080/mge/ping.mge";
   }

   /**
    * Recupera e guarda como corrente o AuthenticationInfo do usuario
    * caso ainda nao exista um AuthenticationInfo corrente
    */
   private void registryAuthenticationInfo(HttpSession mgeSession) {
       // Any failure while looking up the facade or its authentication is swallowed, which leaves
       // the current authentication as it was and does not stop the request.
       try {
           AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();

           if (mgeSession != null && authInfo == null) {
               MGEFrontFacade facade;
               facade = (MGEFrontFacade) mgeSession.getAttribute("MGEFrontFacade");

               // When the session has no MGEFrontFacade attribute, or the facade has no
               // AuthenticationInfo, nothing is made current.
               if (facade != null) {
                   authInfo = facade.getAuthenticationInfo();
                   if (authInfo == null) {
                       return;
                   }
                   authInfo.makeCurrent();
               }
           }
       }
       catch (Exception ignored) {
       }
   }

}
