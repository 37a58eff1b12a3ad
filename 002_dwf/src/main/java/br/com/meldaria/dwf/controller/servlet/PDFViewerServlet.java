/*
 * Writes a session-stored SessionFile straight to the response; GET is handed to doPost. The last
 * segment of the request URI names the session attribute. After streaming, the attribute is
 * removed and the file may be deleted.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;

import com.meldaria.util.SessionFile;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDFViewerServlet extends SnkDefaultServlet {

	private static final long serialVersionUID = 1L;

    private static final int BUFFER_MAX_SIZE = 536;

    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		doPost(httpServletRequest, httpServletResponse);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String requestURI = req.getRequestURI();
		// Example: "/app/pdf/abc123" gives the key "abc123"; a URI that ends in "/" gives an empty
		// key.
		String chave = requestURI.substring(requestURI.lastIndexOf('/')+1); 
		SessionFile arquivo  = (SessionFile)req.getSession().getAttribute(chave);
		if(arquivo == null) {
		    // A missing file raises a ServletException rather than sending a status code.
		    throw new ServletException ("Arquivo com chave ="+chave+" não encontrado na sessão.");
		}
		InputStream in = arquivo.getInputStream();
		try {
		byte buff[] = new byte[BUFFER_MAX_SIZE];
		int readen = 0;
		ServletOutputStream out = resp.getOutputStream();
		while ((readen = in.read(buff)) != -1) {
			out.write(buff , 0 , readen );
		}
		out.flush();
		} finally {
	    in.close();
	    // This cleanup runs in finally, so the session entry is removed even when writing fails.
	    req.getSession().removeAttribute(chave);
	    // The file is deleted only when TempFileUtil has nothing registered under this key; a file
	    // registered there is left in place.
	    if(LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(chave) == null) {
	    	arquivo.delete();	
	    }
		}
	}
}
