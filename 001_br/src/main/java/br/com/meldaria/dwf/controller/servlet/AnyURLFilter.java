/*
 * Wraps each request it handles in per-thread context and adds headers to its response. Before
 * passing the request on, it creates a call ID, opens a trace session named from query parameters,
 * registers the thread with the flight recorder and binds a distributed transaction taken from a
 * request header. It also refreshes the session's last-action time unless the request is exempt,
 * and adds security and robots headers. Afterwards it closes the Jape session, undoes each binding
 * and removes thread locals belonging to the listed package prefixes, so a pooled thread starts
 * its next request clean.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.jape.core.DistributedTransaction;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.ThreadLocalProperty;
import com.meldaria.util.ThreadLocalsRemover;
import com.meldaria.util.UIDGenerator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnyURLFilter
  implements Filter
{
  public static final String LAST_ACTION_ATTRIBUTE = "__lastActionTime__";
  /**
   * Substrings of the query string that mark services whose calls do not count as user activity;
   * the static block fills this set.
   */
  private static final Set<String> servicesToIgnore = new HashSet<String>();
  /**
   * These flags are read once at class load, so changing the system properties later has no
   * effect.
   */
  private static final boolean isFilterDebug = "true".equals(System.getProperty("any.url.filter.debug"));
  private static final boolean isHttpSecurityEnabled = "true".equals(System.getProperty("sankhyaw.httpsecurity.enabled"));
  private static final boolean isAppIndexing = "true".equals(System.getProperty("sankhyaw.app.indexing.enabled"));
  /**
   * Header values are read from system properties in the static block; a null value means that
   * header is not added.
   */
  private static String swcspoptions;
  private static String swxframeoptions;
  private static String swxxssprotection;
  private static String swsetcookie;
  private static String swcontenttypeoptions;
  
  public void destroy()
  {
  }
  
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
    throws IOException, ServletException
  {
    // Declared outside the try so the finally block can unbind the same transaction.
    String distributedTxId = null;
    try {
      String callID = UIDGenerator.getNextID();
      MGEUtils.changeLog4jLevelToInfo();
      
      HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
      String queryString = httpRequest.getQueryString();
      SnkFlightRecorder fr = SnkFlightRecorder.getSingleton();
      
      String serviceName = getParameterValue("serviceName", queryString);
      String resourceID = getParameterValue("resourceID", queryString);
      String application = getParameterValue("application", queryString);
      
      // A missing parameter is traced as "Não Informado" rather than as null.
      Trace.initSession(serviceName == null ? "Não Informado" : serviceName, resourceID == null ? "Não Informado" : resourceID, application == null ? "Não Informado" : application);
      fr.registryThread(UIDGenerator.getNextID(), "http");
      if (callID != null)
      {
        ThreadLocalProperty.setProperty("jape", "CALLID", callID);
      }
      
      
      
      String refererHeader = httpRequest.getHeader("Referer");
      distributedTxId = httpRequest.getHeader("XDistributedTx");
      if (distributedTxId != null)
      {

        // This binding is undone in the finally block whenever the header was present.
        DistributedTransaction.bindTo(distributedTxId);
      }
      if (refererHeader != null)
      {
        // Only the part before "?" is recorded; for example, "/app/page.jsp?x=1" becomes
        // "/app/page.jsp".
        int paramsIdx = refererHeader.indexOf("?");
        if (paramsIdx > -1)
        {
          refererHeader = refererHeader.substring(0, paramsIdx);
        }
      }
      
      fr.addOperationProperty(new Object[] { "uri", httpRequest.getRequestURI(), "!user-agent", httpRequest.getHeader("User-Agent"), "Application", application, "ResourceID", resourceID, "Referer", refererHeader });
      if (!ignoreSessionActivityForThisResource(queryString)) {
        updateSessionActivity(httpRequest);
      }
      
      HttpServletResponse res = (HttpServletResponse)servletResponse;
      // Each header is added only when its property was set; addHeader appends a value rather than
      // replacing one.
      if (isHttpSecurityEnabled)
      {
        if (swcspoptions != null) {
          res.addHeader("Content-Security-Policy", swcspoptions);
        }
        if (swxframeoptions != null) {
          res.addHeader("x-frame-options", swxframeoptions);
        }
        if (swxxssprotection != null) {
          res.addHeader("X-XSS-Protection", swxxssprotection);
        }
        if (swsetcookie != null) {
          res.addHeader("Set-Cookie", swsetcookie);
        }
        if (swcontenttypeoptions != null) {
          res.addHeader("x-content-type-options", swcontenttypeoptions);
        }
      }
      if (isAppIndexing) {
        res.addHeader("X-Robots-Tag", "all");
      } else {
        res.addHeader("X-Robots-Tag", "noindex");
      }
      // Unlike the flags above, this property is read again on every request.
      if (Boolean.getBoolean("sw.epoll.hang.detector")) {
        EPollHangDetector.doFilter(servletRequest, servletResponse, filterChain);
      }
      else {
        filterChain.doFilter(servletRequest, servletResponse);
      }
    } finally {
      try {
        // The nested finally ensures that the unbinding, the end of the trace and the thread
        // unregistration still run if closing the session throws.
        JapeSession.closeNow();
      } finally {
        if (distributedTxId != null) {
          DistributedTransaction.unbind(distributedTxId);
        }
        Trace.endSession();
        SnkFlightRecorder.getSingleton().unregistryThread();
        ThreadLocalProperty.removeProperty("jape", "CALLID");
      }
    // Runs whether or not the chain threw. Cleanup failures are printed and never fail
    // the request.
    try
    {
      // Clears thread-local values whose classes fall under these package prefixes.
      ThreadLocalsRemover tlr = new ThreadLocalsRemover();
      tlr.addPackagePrefix("br.com.meldaria");
      tlr.addPackagePrefix("com.meldaria");
      tlr.addPackagePrefix("net.sf.jasperreports");
      tlr.addPackagePrefix("groovy");
      tlr.addPackagePrefix("org.apache.groovy");
      tlr.addPackagePrefix("org.codehaus.groovy");
      tlr.doClean();
    } catch (Exception e) {
      e.printStackTrace();
    }
    }
  }
  
  /**
   * Looks up the application session by the HTTP session id; getSession() creates an HTTP session
   * if none exists. Only a session that is found gets its last-action time stored, in
   * milliseconds, under the same name as LAST_ACTION_ATTRIBUTE.
   */
  private void updateSessionActivity(HttpServletRequest httpRequest)
  {
    MGESession mgeSession = ModuleMgr.getSingleton().getMgeSession(httpRequest.getSession().getId());
    if (mgeSession != null) {
      log("Tempo de Sessão - ATUALIZADO");
      Long lastActionTime = Long.valueOf(System.currentTimeMillis());
      mgeSession.getMgeSession().setAttribute("__lastActionTime__", lastActionTime);
    }
  }
  
  /**
   * Only queries containing "serviceName=" can be exempt, and only when ignoreUpdSessionTime is
   * "true" or a listed service appears anywhere in the query. Example:
   * "serviceName=AvisoSistemaSP.getNovosAvisos&x=1" is exempt, while a query without serviceName
   * never is.
   */
  private boolean ignoreSessionActivityForThisResource(String queryString) {
    if ((queryString != null) && (queryString.indexOf("serviceName=") > -1)) {
      log("Verificando URL: " + queryString);
      if ("true".equals(getParameterValue("ignoreUpdSessionTime", queryString))) {
        log("Atualização do tempo de sessão - IGNORADO");
        return true;
      }
      for (String url : servicesToIgnore) {
        if (queryString.indexOf(url) > -1) {
          log("Atualização do tempo de sessão - IGNORADO");
          return true;
        }
      }
    }
    return false;
  }
  
  private String getParameterValue(String name, String queryString)
  {
    if (queryString == null) return null;
    // The value is raw, not URL-decoded, and
    // runs to the next "&" or the end. Example: "a=1&serviceName=X.y&b=2" gives "X.y".
    Pattern p = Pattern.compile("\\b" + name + "\\b=", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    // The word boundaries stop longer names from matching; for example, "xserviceName=1" gives
    // nothing for serviceName. Case is ignored, and only the first occurrence counts.
    Matcher m = p.matcher(queryString);
    if (m.find()) {
      int vstart = m.end(0);
      int vend = queryString.indexOf('&', vstart);
      if (vend < 0) {
        vend = queryString.length();
      }
      return queryString.substring(vstart, vend);
    }
    return null;
  }
  
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
  }
  
  /**
   * Prints only when the debug property was "true" at class load.
   */
  private static void log(String msg)
  {
    if (isFilterDebug) {
      System.out.println("[AnyURLFilter] " + msg);
    }
  }
  
  /**
   * Runs once, when the class is loaded.
   */
  static
  {
    servicesToIgnore.add("AvisoSistemaSP.getNovosAvisos");
    servicesToIgnore.add("ParadaProgramadaSP.getParadaAtiva");
    servicesToIgnore.add("ManutencaoProgramadaSP.getManutencaoAtiva");
    servicesToIgnore.add("SystemUtilsSP.getSASCommStatus");
    servicesToIgnore.add("SystemUtilsSP.buildWpmSession");
    servicesToIgnore.add("SystemUtilsSP.getBDRegistroStatus");
    
    swcspoptions = System.getProperty("sw.csp.options");
    swxframeoptions = System.getProperty("sw.xframe.options");
    swxxssprotection = System.getProperty("sw.x.xss.protection");
    swsetcookie = System.getProperty("sw.set.cookie");
    swcontenttypeoptions = System.getProperty("sw.content.type.options");
  }
}
