/*
 * Implements almost every HttpServletRequest method with a fixed null, false, zero or empty
 * answer, so a subclass needs to supply only the request line, headers, parameter lookup, content
 * length, input stream and getSession(). Nothing here keeps state, and each answer is the same for
 * every call and argument. Only two methods derive from the abstract ones: getContentLengthLong
 * from getContentLength, and getSession(boolean) from getSession().
 */
package br.com.dorriro.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Servlet request with neutral answers, so that RequestWrapper only implements what the listeners use.
 */
public abstract class ServletRequestAdapter implements HttpServletRequest {

	/**
	 * Attributes are not stored, because setAttribute and removeAttribute below discard their
	 * input, so getAttribute gives null even for a name that was just set, unless a subclass
	 * overrides the whole group.
	 */
	public Object getAttribute(String name) { return null; }
	public Enumeration<String> getAttributeNames() { return null; }
	public String getCharacterEncoding() { return null; }
	public void setCharacterEncoding(String name) throws UnsupportedEncodingException { }
	/**
	 * Widens the int from the abstract getContentLength, e.g. 512 becomes 512L and -1 stays -1.
	 */
	public long getContentLengthLong() { return getContentLength(); }
	public String getContentType() { return null; }
	/**
	 * Only getParameter is left to the subclass, and the enumeration, the multi-value array and
	 * the map answer null, so code that walks all parameters sees none.
	 */
	public Enumeration<String> getParameterNames() { return null; }
	public String[] getParameterValues(String name) { return null; }
	public Map<String, String[]> getParameterMap() { return null; }
	public String getProtocol() { return null; }
	public String getScheme() { return null; }
	public String getServerName() { return null; }
	public int getServerPort() { return 0; }
	/**
	 * Body text can be read only through the abstract getInputStream, because getReader gives
	 * null.
	 */
	public BufferedReader getReader() throws IOException { return null; }
	public String getRemoteAddr() { return null; }
	public String getRemoteHost() { return null; }
	public void setAttribute(String name, Object value) { }
	public void removeAttribute(String name) { }
	public Locale getLocale() { return null; }
	public Enumeration<Locale> getLocales() { return null; }
	public boolean isSecure() { return false; }
	public RequestDispatcher getRequestDispatcher(String name) { return null; }
	public String getRealPath(String name) { return null; }
	public int getRemotePort() { return 0; }
	public String getLocalName() { return null; }
	public String getLocalAddr() { return null; }
	public int getLocalPort() { return 0; }
	public ServletContext getServletContext() { return null; }
	/**
	 * Async processing is reported as unsupported, and both startAsync forms return null instead
	 * of throwing.
	 */
	public AsyncContext startAsync() throws IllegalStateException { return null; }
	public AsyncContext startAsync(ServletRequest request, ServletResponse response) throws IllegalStateException { return null; }
	public boolean isAsyncStarted() { return false; }
	public boolean isAsyncSupported() { return false; }
	public AsyncContext getAsyncContext() { return null; }
	public DispatcherType getDispatcherType() { return null; }
	public String getAuthType() { return null; }
	/**
	 * This returns null, not an empty array, so a caller looping over cookies must check for null
	 * first.
	 */
	public Cookie[] getCookies() { return null; }
	/**
	 * Typed header reads ignore getHeader and give 0 for every name, whether the header is present
	 * or not.
	 */
	public long getDateHeader(String name) { return 0; }
	public Enumeration<String> getHeaders(String name) { return null; }
	public int getIntHeader(String name) { return 0; }
	public String getPathInfo() { return null; }
	public String getPathTranslated() { return null; }
	public String getContextPath() { return null; }
	public String getRemoteUser() { return null; }
	public boolean isUserInRole(String name) { return false; }
	public Principal getUserPrincipal() { return null; }
	public String getRequestedSessionId() { return null; }
	public StringBuffer getRequestURL() { return null; }
	public String getServletPath() { return null; }
	/**
	 * There is no session id handling: changeSessionId returns null and every requested-id check
	 * reports false.
	 */
	public String changeSessionId() { return null; }
	public boolean isRequestedSessionIdValid() { return false; }
	public boolean isRequestedSessionIdFromCookie() { return false; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }
	/**
	 * Authentication never succeeds, and login and logout do nothing, so isUserInRole and
	 * getUserPrincipal above stay false and null.
	 */
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException { return false; }
	public void login(String username, String password) throws ServletException { }
	public void logout() throws ServletException { }
	public Collection<Part> getParts() throws IOException, ServletException { return null; }
	public Part getPart(String name) throws IOException, ServletException { return null; }
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException { return null; }
	/**
	 * The create flag is ignored, so both forms behave as the abstract getSession() does.
	 */
	public HttpSession getSession(boolean create) { return getSession(); }
}
