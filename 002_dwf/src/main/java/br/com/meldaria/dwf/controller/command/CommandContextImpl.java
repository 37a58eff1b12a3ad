/*
 * Servlet-backed CommandContext that keeps the request, response and servlet context it is built
 * with, plus a changeable populate mode.
 */
package br.com.meldaria.dwf.controller.command;

import br.com.meldaria.dwf.controller.form.UIComponentTree;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommandContextImpl implements CommandContext {

	private ServletContext ctx;

	private HttpServletRequest request;
	
	private HttpServletResponse response;
	
	private int popularCommand;

	public CommandContextImpl(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) {
		this.request = request;
		this.response = response;
		this.ctx = ctx;
		// The populate mode stays POPULA_NO_COMMAND until setPopularCommand changes it.
		this.popularCommand = POPULA_NO_COMMAND;
	}

	public UIComponentTree getComponentTree() {
		// Always returns null here, because no component tree is held.
		return null;
	}

	public ServletContext getContext() {
		return ctx;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setPopularCommand(int tipoPopulate) {
		// Any int is accepted; the value is not checked against the three constants.
		this.popularCommand = tipoPopulate;
	}

	public int getPopularCommand() {
		return popularCommand;
	}

}
