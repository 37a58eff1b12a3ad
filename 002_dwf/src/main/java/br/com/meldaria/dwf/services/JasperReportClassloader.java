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
		try
		{
			return servletContext.getResource(name.startsWith("/")?name:"/"+name);
		}
		catch (MalformedURLException e)
		{
			return super.getResource(name);
		}
	}
}
