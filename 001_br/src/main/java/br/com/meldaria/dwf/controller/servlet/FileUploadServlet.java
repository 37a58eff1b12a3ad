/*
 * Handles GET or POST uploads by parsing multipart requests with ServletFileUpload, using a
 * MonitoredDiskFileItemFactory built from an UploadListener and the session. It hands each
 * uploaded file's bytes to FileUploadManger for the current session. Non-multipart requests are
 * ignored, and no response body is written.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.fileupload.FileUploadManger;
import br.com.meldaria.dwf.controller.fileupload.MonitoredDiskFileItemFactory;
import br.com.meldaria.dwf.controller.fileupload.UploadListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUploadServlet extends SnkDefaultServlet {

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        processaArquivo(req);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        processaArquivo(req);
    }

    /**
     * Does nothing unless the request is multipart; any parsing or storage failure is printed and
     * rethrown as IllegalStateException.
     */
    private void processaArquivo(final HttpServletRequest req) {
        final boolean isMultiPart = ServletFileUpload.isMultipartContent(req);
        UploadListener listener = new UploadListener(req);
        if (isMultiPart) {
            // When this request parameter is present, files are stored under it; otherwise the
            // keyless setFile overload is used.
            String sessionKey = req.getParameter("sessionkey");
            final ServletFileUpload upload = new ServletFileUpload(new MonitoredDiskFileItemFactory(listener, req.getSession()));
            try {
                final Collection items = upload.parseRequest(req);
                final Iterator ite = items.iterator();
                while (ite.hasNext()) {
                    final FileItem item = (FileItem) ite.next();
                    // Skips plain form fields and file inputs submitted with no file chosen, whose
                    // name is an empty string.
                    if (!item.isFormField() && item.getName().length() > 0) {
                        // Loads the item's entire content into a byte array.
                        byte data[] = item.get();
                        if (sessionKey != null) {
                            FileUploadManger.setFile(req.getSession(), data, sessionKey);
                        } else {
                            FileUploadManger.setFile(req.getSession(), data);
                        }

                    }
                }
            } catch (FileUploadException ex) {
                ex.printStackTrace();
                throw new IllegalStateException("Falha ao processar o upload do arquivo", ex);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IllegalStateException("Falha ao processar o upload do arquivo", ex);
            }
        }
    }

}
