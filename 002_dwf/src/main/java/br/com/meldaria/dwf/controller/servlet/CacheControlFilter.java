/*
 * Adds caching headers to each response before passing the request on. No-cache headers are added
 * when the full request URL ends with one of the extensions from the no-cache-extensions init
 * parameter. An Expires header set to the current GMT time is added for every URL except those
 * ending in currentTheme.swf. init must run first to fill the extension list; before that, only
 * the Expires rule applies.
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

public class CacheControlFilter implements Filter
{
	/**
	 * Each '*.ext' token in the init parameter is captured from the dot onward, so '*.jsp, *.js'
	 * gives '.jsp' and '.js'.
	 */
	private static final Pattern regexExtension = Pattern.compile("\\*(\\.[\\w0-9\\.]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * This formatter is shared across requests, and SimpleDateFormat is not thread-safe, which is
	 * why formatting is done while holding a lock on it.
	 */
	private static SimpleDateFormat expireDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	private List<String> noCacheExtensions;
	
	static {
		expireDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}	
	
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		String urlRequest = httpRequest.getRequestURL().toString();
		if (noCacheExtensions != null) {
			for (String noCacheExtension : noCacheExtensions)
			{
				// getRequestURL excludes the query string, so '/a.jsp?x=1' still ends with '.jsp'.
				// Only the first matching extension adds headers, because of the break.
				if (urlRequest.endsWith(noCacheExtension)) {
					httpResponse.addHeader("Pragma", "no-cache");
					httpResponse.addHeader("Cache-Control","no-cache, no-store, must-revalidate");
					httpResponse.addHeader("max-age", "0");
					break;
				}
			}
		}
		if (!urlRequest.endsWith("currentTheme.swf")) {
			String expires;
			synchronized (expireDateFormat) {
				expires = expireDateFormat.format(new Date());
			}
			httpResponse.addHeader("Expires", expires);
		}
		filterChain.doFilter(servletRequest, httpResponse);
	}

	@Override
	public void init(FilterConfig filterConfig)
	{
		noCacheExtensions = new ArrayList<String>();
		final String paramNoCacheExtensions = filterConfig.getInitParameter("no-cache-extensions");
		if (paramNoCacheExtensions != null) {
			Matcher matcher = regexExtension.matcher(paramNoCacheExtensions);
			while (matcher.find()) {
				noCacheExtensions.add(matcher.group(1));
			}
		}
	}

	@Override
	public void destroy()
	{
	}

}
