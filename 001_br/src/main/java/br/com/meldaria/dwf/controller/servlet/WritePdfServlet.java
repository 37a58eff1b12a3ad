/*
 * Writes PDF bytes to the response for a screen named by "idTela". With "mgereport" present, it
 * sends a report byte array stored in the session and then removes it; otherwise it renders the
 * session's grid for that screen through a JasperReports template. Request, response and servlet
 * context are published through ThreadLocalWrapper before any other work.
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

/**
 * Classe responsável por escrever em PDF as grades e os relatórios da sessão.
 */
public class WritePdfServlet extends SnkDefaultServlet{

	@Override
	public void destroy()
	{
		super.destroy();
	}

	@Override
	public void init() throws ServletException
	{
		super.init();
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException
	{
		super.init(servletConfig);
	}

	@Override
	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
	{
		process(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
	{
		process(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException{
		
		// This must come first: MgeContext.getMainSession below reads the request back from
		// ThreadLocalWrapper.
		ThreadLocalWrapper.setServletContext(getServletContext());
		ThreadLocalWrapper.setRequest(request);
		ThreadLocalWrapper.setResponse(response);

		
		HttpSession session = request.getSession();
		
		String idTela = StringUtils.getEmptyAsNull(request.getParameter("idTela"));
		boolean mgeReport = request.getParameter("mgereport")!=null;
		
		// Verifica fachada
		if (!DynamicUtil.verificaFacade(request, response, getServletContext()))
			return;

		// Id da tela.
		if (idTela == null)
			throw new ServletException("Id da tela deve ser informado.");

		// The facade check runs before the idTela check, and idTela is required even on the report
		// path, which does not use it.
		try{
			
			if (mgeReport)
			{
				HttpSession mgeSession = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());
				if (mgeSession == null){
					mgeSession = ThreadLocalWrapper.getSession();
				}
				
				// The report is served once, since it is removed after writing. If it is absent,
				// the response goes out with no body and no content type.
				byte report[] = (byte[])mgeSession.getAttribute("MGEReport");
				if (report!=null) {
	    		    response.setContentType("application/pdf");
					response.getOutputStream().write(report);
					mgeSession.removeAttribute("MGEReport");
				}
			}
			else {
				GridTableRender gridTableRender = null;
				
				// Obtém o gerenciador de grid da sessão.
				gridTableRender = GridTableRender.getInstance(session); 
				response.setHeader("Content-Type", "application/pdf;");
				// buildPdfGrid gets the template stream from WEB-INF/resources/dyn-grid-pdf.jrxml
				// and returns the whole PDF as one byte array before anything is written.
				response.getOutputStream().write(gridTableRender.buildPdfGrid(idTela,getServletContext().getResourceAsStream("WEB-INF/resources/dyn-grid-pdf.jrxml"),session));
				response.flushBuffer();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The failure is rethrown with the message ExceptionNavigator.getLastNotEmptyMessage
			// picks from e, and the original exception is attached as the cause.
			ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e));
			servletException.initCause(e);
			throw servletException;
		}
	}
	
	/**
	 * Writes the exception's stack trace as the raw response body; an IOException while doing so
	 * is only printed.
	 */
	private void writeException(Exception e, HttpServletResponse response)
	{
		try
		{
			OutputStream out = response.getOutputStream();
			StringUtils.getEmptyAsNull(ExceptionNavigator.getLastNotEmptyMessage(e));
			PrintWriter print = new PrintWriter(out);
			e.printStackTrace(print);
			print.flush();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
}
