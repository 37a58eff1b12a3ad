/*
 * Answers zero, null, false or nothing for the session state the local server does not keep, so a
 * subclass supplies only what stays abstract, such as getId, setAttribute, removeAttribute and
 * invalidate.
 */
package br.com.dorriro.server;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;

/**
 * Servlet session with neutral answers for what the local server does not keep; HttpSession supplies the rest.
 */
@SuppressWarnings("deprecation")
public abstract class HttpSessionAdapter implements javax.servlet.http.HttpSession {

	public long getLastAccessedTime() { return 0; }
	public ServletContext getServletContext() { return null; }
	public void setMaxInactiveInterval(int interval) { }
	public int getMaxInactiveInterval() { return 0; }
	public HttpSessionContext getSessionContext() { return null; }
	public Object getAttribute(String name) { return null; }
	/**
	 * The value-named methods route to the attribute ones, so overriding getAttribute or
	 * setAttribute changes both forms.
	 */
	public Object getValue(String name) { return getAttribute(name); }
	public Enumeration<String> getAttributeNames() { return null; }
	public String[] getValueNames() { return null; }
	public void putValue(String name, Object value) { setAttribute(name, value); }
	public void removeValue(String name) { removeAttribute(name); }
	public boolean isNew() { return false; }
}
