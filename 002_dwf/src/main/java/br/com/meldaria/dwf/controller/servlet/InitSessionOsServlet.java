/*
 * Opens a screen from a plain link. The required id parameter is stored in the HTTP session, and
 * the request is forwarded inside the application to carregar.scmd with cmd=carregarTela, adding
 * idTela when it is given. GET and POST share this path, and the lifecycle overrides only call the
 * superclass.
 */
package br.com.meldaria.dwf.controller.servlet;

import com.meldaria.util.ExceptionNavigator;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet que permite acessar (carregar no navegador) uma tela através de um link. É necessário passar os id's abaixo como parâmetros:<br>
 * - id (IDSESSAO);<br>
 * - idTela (ID da tela no ExpeditorSK).
 */
public class InitSessionOsServlet extends SnkDefaultServlet {

	public void destroy() {
		super.destroy();
	}

	public void init() throws ServletException {
		super.init();
	}

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}

	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException,
			IOException {
		process(httpServletRequest, httpServletResponse);
	}

	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException,
			IOException {
		process(httpServletRequest, httpServletResponse);
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String idSessionOs = request.getParameter("id");
		String idTela = request.getParameter("idTela");

		// A missing or empty id stops here with a ServletException, before the session is touched.
		if ((idSessionOs == null) || (idSessionOs.length() == 0)) {
			throw new ServletException("Parametro requerido inválido.");
		}

		request.getSession().setAttribute("br.com.meldaria.dwf.viewidSessionOS", idSessionOs);
		// idTela is URL-encoded as UTF-8, e.g. 12 A becomes &idTela=12+A; without it, no idTela
		// parameter is added.
		String urlRedirect = "/carregar.scmd?fw=/tela.jsp&cmd=carregarTela" + (idTela == null ? "" : "&idTela=" + java.net.URLEncoder.encode(idTela, java.nio.charset.StandardCharsets.UTF_8));
		RequestDispatcher rd = this.getServletContext().getRequestDispatcher(urlRedirect);
		try {
			rd.forward(request, response);
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from the forward becomes a ServletException whose message comes from
			// ExceptionNavigator.getLastNotEmptyMessage, with the original kept as its cause.
			ServletException servletExceptionto = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e));
			servletExceptionto.initCause(e);
			throw servletExceptionto;
		}
	}

}
