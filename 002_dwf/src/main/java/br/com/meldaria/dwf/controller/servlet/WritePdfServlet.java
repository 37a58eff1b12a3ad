/*
 * Writes a PDF to the response, either a report byte array left in the "MGEReport" session
 * attribute or a grid rendered for the screen named by idTela from the dyn-grid-pdf.jrxml
 * template. process first stores the servlet context, request and response in ThreadLocalWrapper,
 * then calls the DynamicUtil.verificaFacade check and requires idTela before doing either.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WritePdfServlet extends SnkDefaultServlet {

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}

	@Override
	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		process(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		process(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// These thread-locals must be set before MgeContext.getMainSession and
		// ThreadLocalWrapper.getSession are used below.
		ThreadLocalWrapper.setServletContext(this.getServletContext());
		ThreadLocalWrapper.setRequest(request);
		ThreadLocalWrapper.setResponse(response);

		HttpSession session = request.getSession();
		String idTela = StringUtils.getEmptyAsNull(request.getParameter("idTela"));
		boolean mgeReport = request.getParameter("mgereport") != null;

		// When the facade check fails, the method returns without writing anything more.
		if (!DynamicUtil.verificaFacade(request, response, getServletContext())) {
			return;
		}
		// idTela is required even for mgereport requests, which do not use it.
		if (idTela == null) {
			throw new ServletException("Id da tela deve ser informado.");
		}
		try {
			if (mgeReport) {
				// Falls back to the thread-local session when no main session is found.
				HttpSession mgeSession = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());
				if (mgeSession == null) mgeSession = ThreadLocalWrapper.getSession();
				byte[] report = (byte[]) mgeSession.getAttribute("MGEReport");
				// The report is removed after being written, so a second request finds null and
				// returns an empty response with no content type.
				if (report != null) {
					response.setContentType("application/pdf");
					response.getOutputStream().write(report);
					mgeSession.removeAttribute("MGEReport");
				}
			} else {
				GridTableRender gridTableRender = null;
				gridTableRender = GridTableRender.getInstance(session);
				response.setHeader("Content-Type", "application/pdf;");
				response.getOutputStream().write(gridTableRender.buildPdfGrid(idTela, getServletContext().getResourceAsStream("/WEB-INF/resources/dyn-grid-pdf.jrxml"), session));
				response.flushBuffer();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// The error is rethrown with the last non-empty message from the cause chain, and the
			// original exception is attached as its cause.
			ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e1));
			servletException.initCause(e1);
			throw servletException;
		}
	}

	@SuppressWarnings("unused")
	private void writeException(Exception e, HttpServletResponse response) {
		try {
			OutputStream out = response.getOutputStream();
			StringUtils.getEmptyAsNull(ExceptionNavigator.getLastNotEmptyMessage(e));
			PrintWriter print = new PrintWriter(out);
			e.printStackTrace(print);
			print.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
