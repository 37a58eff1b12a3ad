/*
 * Keeps one ConfigScreenRender per servlet context, stored under the ConfigScreenRender attribute
 * and holding only the name of a table manager. initTableManager records the name. getTableManager
 * resolves that name through MGETable on every call and throws when no manager is registered under
 * it, so the name must be set first.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.mbean.MGETable;

import javax.servlet.ServletContext;

public class ConfigScreenRender
{
    private String nameTableManager;
    private TableManager tableManager;
    private static ConfigScreenRender configScreenRender;
    public static final String NOME_SESSION = "ConfigScreenRender";

    public static ConfigScreenRender getInstance(ServletContext servletContext)
    {
        ConfigScreenRender instance;
        // Locking on the class makes the read-then-create step atomic, so concurrent first calls
        // for one context get the same instance.
        synchronized (ConfigScreenRender.class)
        {
            instance = (ConfigScreenRender) servletContext.getAttribute(NOME_SESSION);

            if (instance == null)
            {
                instance = new ConfigScreenRender();
                servletContext.setAttribute(NOME_SESSION, instance);
            }
            // The static field holds the instance most recently returned and is overwritten on
            // each call.
            configScreenRender = instance;
        }
        
        return instance;
    }

    public void setNameTableManager(String nameTableManager)
    {
        this.nameTableManager = nameTableManager;
    }

    public String getNameTableManager()
    {
        return nameTableManager;
    }

    public TableManager getTableManager() throws Exception
    {

        tableManager = MGETable.getInstance().getTableManager(nameTableManager);
        if (tableManager == null)
        {
            throw new Exception("TableManager não iniciado: " + nameTableManager);
        }
        return tableManager;
    }

    public void initTableManager(String nameTableManager) throws Exception
    {
        this.nameTableManager = nameTableManager;
    }

}
