/*
 * Filter that, for the length of the filter chain, stores the request, the response and the
 * configured user-application class name in ThreadLocalWrapper so that deeper code can read them.
 * The finally block clears all three even when the chain throws.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.controller.util.UserApplicationHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpServiceBrokerFilter
  implements Filter
{
  private String classUserApplication;

  public void init(FilterConfig filterConfig)
    throws ServletException
  {
    // Value of the imp-user-application init parameter, which is null when that parameter is not
    // configured.
    this.classUserApplication = filterConfig.getInitParameter("imp-user-application");
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
  {
     ThreadLocalWrapper.setRequest((HttpServletRequest)request);
     ThreadLocalWrapper.setResponse((HttpServletResponse)response);
     ThreadLocalWrapper.set(UserApplicationHelper.USER_APPLICATION_CLASS_NAME_ID, this.classUserApplication);
    
    try
    {
      filterChain.doFilter(request, response);
    }
    finally
    {
      // Clearing these values keeps a pooled thread from carrying this request's objects into the
      // next request.
      ThreadLocalWrapper.setRequest(null);
      ThreadLocalWrapper.setResponse(null);
      ThreadLocalWrapper.set(UserApplicationHelper.USER_APPLICATION_CLASS_NAME_ID, null);
    }
    
  }

  public void destroy()
  {
  }
}
