package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet base para servlets que replicam objetos para o web. Ex: httpRequest,
 * httpResponse.
 */
public class SnkDefaultServlet extends HttpServlet {

	/**
	 * The request and response are stored in the thread before dispatch, so code called from
	 * doGet/doPost can reach them. Subclasses should override doGet/doPost rather than this
	 * method.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ThreadLocalWrapper.setRequest(req);
		ThreadLocalWrapper.setResponse(resp);
		super.service(req, resp);
	}
}
