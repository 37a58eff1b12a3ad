/*
 * Gives a command the servlet request, response and context, a component tree, and a populate mode
 * chosen from the three constants below.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.controller.form.UIComponentTree;

import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CommandContext extends Serializable {
	
    /**
     * Values meant for setPopularCommand; the implementation starts at POPULA_NO_COMMAND.
     */
    public static final int NAO_POPULA_NO_COMMAND = 0;
    public static final int POPULA_NO_COMMAND  = 1;
    public static final int NAO_POPULA_NO_COMMAND_CAMPOS = 2;    
    
    
    UIComponentTree getComponentTree();
    
    ServletContext getContext();
    
    void setPopularCommand(int tipoPopulate);
    
    int getPopularCommand();
	
	HttpServletRequest getRequest();
	
	HttpServletResponse getResponse();

}
