/*
 * Keeps one table manager name per servlet context, stored as a context attribute, and resolves
 * the TableManager by that name through MGETable on each call.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.mbean.MGETable;

import javax.servlet.ServletContext;

public class ConfigScreenRender {

	private String nameTableManager;
	private TableManager tableManager;
	
	/**
	 * Synchronized so two threads cannot both create and store an instance for the same context;
	 * the static field only mirrors the last instance returned.
	 */
	public static synchronized ConfigScreenRender getInstance(ServletContext servletContext) {
		configScreenRender = (ConfigScreenRender) servletContext.getAttribute(NOME_SESSION);
		if(configScreenRender == null){
			configScreenRender = new ConfigScreenRender();
			servletContext.setAttribute(NOME_SESSION,configScreenRender);
		}
		return configScreenRender;
	}
	
	public void setNameTableManager(String nameTableManager) {
		this.nameTableManager = nameTableManager;
	}
	
	public String getNameTableManager() {
		return nameTableManager;
	}
	
	/**
	 * Repeats the lookup on every call and throws when nothing is registered under the stored
	 * name.
	 */
	public TableManager getTableManager() throws Exception {
		tableManager = MGETable.getInstance().getTableManager(nameTableManager);
		if(tableManager == null){
			throw new Exception("TableManager não iniciado: " + nameTableManager);
		}
		return tableManager;
	} 
	
	public void initTableManager(String nameTableManager) throws Exception {
		this.nameTableManager = nameTableManager;
	}
	
	private static ConfigScreenRender configScreenRender;
	
	public static final String NOME_SESSION = "ConfigScreenRender";
}
