/*
 * Callback contract with hooks that run before and after a module starts and before and after it
 * stops, each receiving the servlet context event.
 */
package br.com.meldaria.dwf.controller.servlet;

import javax.servlet.ServletContextEvent;

public abstract interface BootModuleListener
{
  public abstract void beforeStartModule(ServletContextEvent event);
  
  public abstract void afterStartModule(ServletContextEvent event);
  
  public abstract void beforeStopModule(ServletContextEvent event);
  
  public abstract void afterStopModule(ServletContextEvent event);
}
