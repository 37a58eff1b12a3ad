/*
 * Class loader that looks up resources in the web application context first. It falls back to its
 * parent, the creating thread's context class loader, when the resource is not found there.
 */
package br.com.meldaria.dwf.services;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

public class JasperReportClassloader extends ClassLoader
{
	private ServletContext servletContext;

	public JasperReportClassloader(ServletContext servletContext)
	{
		super(Thread.currentThread().getContextClassLoader());
		this.servletContext = servletContext;
	}

	@Override
	public URL getResource(String name)
	{
		URL ret = null;
		try
		{
			// ServletContext.getResource needs a leading slash, so one is added when missing. A
			// malformed path is treated as not found.
			ret = servletContext.getResource(name.startsWith("/")?name:"/"+name);
		}
		catch (MalformedURLException e)
		{
		}
		if(ret == null)
		{
			ret = super.getResource(name);
		}
		return ret;
	}
}
