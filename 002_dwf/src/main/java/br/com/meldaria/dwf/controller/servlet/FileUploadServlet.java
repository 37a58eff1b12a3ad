/*
 * Stores the bytes of each uploaded file in a multipart request in the HTTP session through
 * FileUploadManger. Files are keyed by the sessionkey parameter when it is present; otherwise the
 * keyless overload is used. Parsing goes through a MonitoredDiskFileItemFactory fed with an
 * UploadListener built from the request. Requests that are not multipart get no action, and GET
 * and POST behave the same.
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

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processaArquivo(req);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processaArquivo(req);
	}

	private void processaArquivo(HttpServletRequest req) {

		boolean isMultiPart = ServletFileUpload.isMultipartContent(req);

		UploadListener listener = new UploadListener(req);

		if (isMultiPart) {

			String sessionKey = req.getParameter("sessionkey");

			ServletFileUpload upload = new ServletFileUpload(new MonitoredDiskFileItemFactory(listener, req.getSession()));

			try {

				Collection<FileItem> items = upload.parseRequest(req);

				Iterator<FileItem> ite = items.iterator();

				while (ite.hasNext()) {

					FileItem item = ite.next();

					// Skips ordinary form fields and file inputs submitted without a file, whose
					// name is empty.
					if ((item.isFormField()) || (item.getName().length() <= 0))
						continue;
					byte[] data = item.get();

					// With several files and one sessionkey, every file is passed under that same
					// key, in the order parsed.
					if (sessionKey != null)
						FileUploadManger.setFile(req.getSession(), data, sessionKey);
					else {
						FileUploadManger.setFile(req.getSession(), data);
					}
				}
			} catch (FileUploadException ex) {
				// Any parsing or storage failure is printed and rethrown unchecked, since
				// processaArquivo declares no checked exceptions.
				ex.printStackTrace();
				throw new RuntimeException(ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

	}

}
