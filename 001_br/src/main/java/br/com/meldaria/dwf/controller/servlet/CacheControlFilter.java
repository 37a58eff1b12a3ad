/*
 * Sets caching headers on each response before passing it down the chain. URLs that end in an
 * extension listed in the no-cache-extensions init parameter get no-cache headers. Every URL
 * except those ending in currentTheme.swf gets an Expires header set to the current GMT time.
 */
package br.com.meldaria.dwf.controller.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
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

public class CacheControlFilter
  implements Filter
{
  /**
   * Each "*.ext" entry yields ".ext", so "*.jsp, *.html"
   * gives ".jsp" and ".html".
   */
  private static final Pattern regexExtension = Pattern.compile("\\*(\\.[\\w0-9\\.]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private List<String> noCacheExtensions;
  /**
   * SimpleDateFormat is not thread-safe, so every use locks on it; the static block sets its zone
   * to GMT, as HTTP dates require.
   */
  private static SimpleDateFormat expireDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
  
  static {
    expireDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }
  
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
  {
    HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
    HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;
    String urlRequest = httpRequest.getRequestURL().toString();
    

    // getRequestURL leaves out the query string, so "/a/page.jsp?x=1" still matches ".jsp". The
    // loop stops at the first match so the headers are added only once.
    if (this.noCacheExtensions != null) {
      for (String noCacheExtension : this.noCacheExtensions) {
        if (urlRequest.endsWith(noCacheExtension)) {
          httpResponse.addHeader("Pragma", "no-cache");
          httpResponse.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
          httpResponse.addHeader("max-age", "0");
          break;
        }
      }
    }
    if (!urlRequest.endsWith("currentTheme.swf")) {
      synchronized (expireDateFormat) {
        httpResponse.addHeader("Expires", expireDateFormat.format(new Date()));
      }
    }
    filterChain.doFilter(servletRequest, httpResponse);
  }
  
  /**
   * Starts from an empty list so doFilter works even without the parameter; text that is not in
   * "*.ext" form is skipped.
   */
  public void init(FilterConfig filterConfig) {
    this.noCacheExtensions = new ArrayList<String>();
    String paramNoCacheExtensions = filterConfig.getInitParameter("no-cache-extensions");
    if (paramNoCacheExtensions != null) {
      Matcher matcher = regexExtension.matcher(paramNoCacheExtensions);
      while (matcher.find()) {
        this.noCacheExtensions.add(matcher.group(1));
      }
    }
  }
  
  public void destroy() {}
}
