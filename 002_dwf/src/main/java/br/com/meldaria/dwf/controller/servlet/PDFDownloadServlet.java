/*
 * Sends a PDF kept in the HTTP session as a SessionFile to the client as a download; GET and POST
 * do the same thing. The session attribute name comes from the "chaveArquivo" request parameter.
 * The file stays in the session after it is sent.
 */
package br.com.meldaria.dwf.controller.servlet;

import com.meldaria.util.SessionFile;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDFDownloadServlet extends SnkDefaultServlet {

    private static final long serialVersionUID = -2328295481935827615L;

    private static final int BUFFER_MAX_SIZE = 536;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processaArquivo(req, resp);
    }



    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processaArquivo(req, resp);
    }



    /**
     * A missing parameter or session attribute gives 404. The headers and content length are set
     * before any body bytes are written, because once the response is committed its headers can no
     * longer change. The size is cast to int.
     */
    private void processaArquivo(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String chave = request.getParameter("chaveArquivo");
        SessionFile arquivo = chave == null ? null : (SessionFile) request.getSession().getAttribute(chave);
        if (arquivo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String fileName = arquivo.getName();
        response.setContentType("application/pdf");
        response.addHeader("content-disposition", "attachment; filename=" + fileName);
        response.setContentLength((int) arquivo.getSize());
        InputStream in = arquivo.getInputStream();
        // The input stream is closed in finally even if writing fails. The output stream is only
        // flushed, and closing it is left to the container.
        try {
            byte buff[] = new byte[BUFFER_MAX_SIZE];
            int readen = 0;
            ServletOutputStream out = response.getOutputStream();
            while ((readen = in.read(buff)) != -1) {
                out.write(buff, 0, readen);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

}
