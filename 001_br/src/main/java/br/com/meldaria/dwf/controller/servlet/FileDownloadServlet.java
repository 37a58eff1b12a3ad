/*
 * GET and POST share one handler. It looks up a String session attribute named by the "fileName"
 * request parameter and writes it as an attachment, so each stored content can be downloaded only
 * once.
 */
package br.com.meldaria.dwf.controller.servlet;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Envia como anexo o conteúdo guardado na sessão sob o nome do arquivo e o remove da sessão.
 */
public class FileDownloadServlet extends SnkDefaultServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {    
		processaArquivo(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processaArquivo(req, resp);
	}

	private void processaArquivo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String fileName = StringUtils.getEmptyAsNull(req.getParameter("fileName"));
		
		HttpSession session = req.getSession();
		
		String contentFile = (String) session.getAttribute(fileName);
		
		// An unknown name, or content that was already downloaded, gets a 404.
		if (contentFile == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		resp.setContentType("application/x-www-form-urlencoded");
        // The file name goes into the header unquoted.
        resp.addHeader("content-disposition", "attachment; filename=" + fileName);
        
        PrintWriter out = resp.getWriter();
        out.print(contentFile);
        out.flush();
        
        // Removed only after the content was written and flushed; a failure while writing leaves
        // it in the session.
        session.removeAttribute(fileName);
        
	}
	

}
