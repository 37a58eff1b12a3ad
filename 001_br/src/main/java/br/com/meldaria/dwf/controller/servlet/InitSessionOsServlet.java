/*
 * Takes a business-session id from the request, stores it in the HTTP session and forwards the
 * request to the screen-loading command, passing along the optional screen id. GET and POST both
 * go through process, so both verbs behave the same. A missing or empty id stops the request with
 * a ServletException before anything is stored. An IOException raised by the forward is rethrown
 * as a ServletException carrying the last non-empty message of the exception chain.
 */
package br.com.meldaria.dwf.controller.servlet;

import com.meldaria.util.ExceptionNavigator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitSessionOsServlet extends SnkDefaultServlet {

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	public void init(final ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}

	@Override
	protected void doGet(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) throws ServletException, IOException {
		process(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) throws ServletException, IOException {
		process(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**<p>Encapsula a chamada do fluxo principal da servlet para juntar num unico lugar.</p>*/
	private void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
		// Pegando parâmetro de sessão de negócio
		final String idSessionOs = request.getParameter("id");
		// idTela is optional; when it is absent, the forward URL gets no idTela parameter at all
		// rather than an empty one.
		final String idTela  = request.getParameter("idTela");
		// Verificando se o parâmetro foi repassado, e lançando exception em caso de inconsistência
		if(idSessionOs == null || idSessionOs.length() == 0) {
			// Thrown before the session is touched, so an id stored by an earlier request stays as
			// it was.
			throw new ServletException("Parametro requerido inv\u00e1lido.");
		}
		// Setando objeto de sessão de negócio
		request.getSession().setAttribute("br.com.meldaria.dwf.viewidSessionOS", idSessionOs);
		// Repassando a requisição e a resposta do servlet para o servlet de carregar.
		final RequestDispatcher rd = getServletContext().getRequestDispatcher("/carregar.scmd?fw=/tela.jsp&cmd=carregarTela" + (idTela == null ? "" : "&idTela=" + encodeParam(idTela)));
		try {
			rd.forward(request, response);
		} catch (IOException e) {
			e.printStackTrace();
			final ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e));
			// initCause keeps the original IOException and its stack trace reachable from the
			// rethrown exception.
			servletException.initCause(e);
			throw servletException;
		}
	}

	private static String encodeParam(final String value) throws ServletException {
		try {
			// Encoding stops characters such as & or = in idTela from being read as extra query
			// parameters of the forward URL; for example, "a&b" becomes "a%26b".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch is not expected to run.
			final ServletException servletException = new ServletException(e.getMessage());
			servletException.initCause(e);
			throw servletException;
		}
	}
}
