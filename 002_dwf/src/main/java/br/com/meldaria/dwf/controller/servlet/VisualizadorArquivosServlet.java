package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperExportManager;

public class VisualizadorArquivosServlet extends SnkDefaultServlet {
	private static final long serialVersionUID = 8695656623234509311L;
	/**
	 * Size in bytes of each chunk read from the file and written to the response in the plain copy
	 * loop.
	 */
	private static final int BUFFER_MAX_SIZE = 536;

	/**
	 * GET is handled exactly like POST, so every flag below can also arrive as a query-string
	 * parameter.
	 */
	@Override
	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		doPost(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String chave = request.getParameter("chaveArquivo");
		// Only "S", in any letter case, turns this on. forcarDownload needs exactly "S", while
		// hidemail also accepts "true".
		boolean ignoraPodeExportarPdf = request.getParameter("ignoraPodeExportarPdf") != null 
				&& "S".equalsIgnoreCase(request.getParameter("ignoraPodeExportarPdf"));
		
		String protegido = request.getParameter("protegido");
		String fileName = StringUtils.getEmptyAsNull(request.getParameter("saveToName"));
		Boolean forcarDownload = request.getParameter("forcarDownload") != null && request.getParameter("forcarDownload").equals("S");
		String userAgent = request.getHeader("User-Agent");
		boolean hideSendEmailBar = "S".equalsIgnoreCase(request.getParameter("hidemail")) || "true".equalsIgnoreCase(request.getParameter("hidemail"));

		// A missing or blank key ends the request with an empty response.
		if (StringUtils.isEmpty(chave))
			return;

		try {
			br.com.meldaria.modelcore.facades.MGEFrontFacade frontFacade = null;
			AuthenticationInfo authInfo = null;
			
			try {
				// The facade normally comes from the HTTP session. If that lookup throws, the
				// mgeSession parameter is tried through ModuleMgr, with separate errors for a
				// missing parameter and an unknown session.
				frontFacade = Facade.getMgeFrontFacade(request.getSession());
				authInfo = frontFacade.getAuthenticationInfo();
			} catch (Exception e) {
				// Verificação para o caso de ser uma tela java
				String mgeSession = request.getParameter("mgeSession");
				if (mgeSession == null){
					throw I18nServerSideBundle.buildIllegalArgumentException("msgModuloSistNaoFoiInitCorret", VisualizadorArquivosServlet.class);
				}
				frontFacade = (br.com.meldaria.modelcore.facades.MGEFrontFacade) ModuleMgr.getSingleton().getFrontFacadeSession(mgeSession);
				if (frontFacade == null){
					throw I18nServerSideBundle.buildIllegalArgumentException("msgLoginNaoEfetuadoCorret", VisualizadorArquivosServlet.class);
				}
				authInfo = frontFacade.getAuthenticationInfo();
			}

			boolean permiteExportarRelatorio = frontFacade.usuarioLogadoPodeExportarPDF();
			
			SessionFile arquivo = null;
			if (chave.startsWith("file://")) {
				File f = new File(chave.substring(6));

				String name = (String) request.getSession().getAttribute(chave);
				if (name != null) {
					// The session value is split at its last colon: "rel.pdf:application/pdf"
					// gives name "rel.pdf" and type "application/pdf".
					int i = name.lastIndexOf(":");
					String type = name.substring(i + 1);
					name = name.substring(0, i);

					if (type == null)
						type = "text/plain";

					arquivo = SessionFile.createSessionFile(name, type, f);
				}
			} else
				arquivo = (SessionFile) request.getSession().getAttribute(chave);

			if (arquivo == null) {
				response.setContentType("text/html");
				Writer out = response.getWriter();
				out.write("<html><body><center><span style=\"font-size: 16px;\"><b>" + I18nServerSideBundle.getString("msgArquivoNaoExistServidor", VisualizadorArquivosServlet.class, authInfo.getLocale())
						+ "</b></span></center></body><html/>");
				out.flush();
				return;
			}

			if (fileName == null) {
				fileName = arquivo.getName();
			}

			// A file of zero or negative size gets a localized "empty file" page instead of an
			// empty download.
			if (arquivo.getSize() <= 0) {
				response.setContentType("text/html");
				Writer out = response.getWriter();
				out.write("<html><body><center><span style=\"font-size: 16px;\"><b>" + I18nServerSideBundle.getString("msgArquivoSolicitEstaVazio", VisualizadorArquivosServlet.class, authInfo.getLocale()) + "</b></span></center></body><html/>");
				out.flush();
				return;
			}

			// Electron clients are detected by the User-Agent so their PDFs can be shown through
			// the sender page.
			boolean isElectron = userAgent != null && userAgent.indexOf("Electron") > -1;
			boolean sanPdfViewer = "S".equals(request.getParameter("sanPdfViewer"));
			boolean downloadFile = "S".equals(request.getParameter("download"));

			boolean filePDF = false;
			boolean fileJasper = false;
			if (arquivo.getContentType() != null){
				filePDF = arquivo.getContentType().equals("application/pdf");
				
				if(arquivo.getContentType().equals("application/octet-stream")){
					// A Jasper print is recognized only when the type is application/octet-stream
					// and the chosen file name contains ".jrprint".
					fileJasper = fileName.contains(".jrprint");
				} 
			}
			
			// A marca libera a regra de exportação somente para PDF e Jasper.
			if (ignoraPodeExportarPdf && (filePDF || fileJasper)) {
				permiteExportarRelatorio = Boolean.TRUE;
			}
			
			if (!sanPdfViewer) { 
				// Somente com canSendViaEmail e permiteExportarRelatorio o arquivo pode ser enviado por e-mail.
				request.setAttribute("canSendViaEmail", permiteExportarRelatorio && arquivo.isCanSendViaEmail() ? "S" : "N");
				request.setAttribute("permiteImprimir", frontFacade.usuarioLogadoPodeImprimirPDF() ? "S" : "N");
				request.setAttribute("permiteExportar", permiteExportarRelatorio ? "S" : "N");
				
				// The sender page is used for non-download PDFs in Electron, or for e-mailable
				// Jasper prints when export is allowed and the e-mail bar is not hidden. Otherwise
				// it is used for any e-mailable file when the bar is shown.
				if((isElectron && !downloadFile && !forcarDownload && filePDF) || (permiteExportarRelatorio && arquivo.isCanSendViaEmail() && !hideSendEmailBar
					&& fileJasper)) {
					request.getRequestDispatcher("visualizadorEnviadorArquivo.jsp").forward(request, response);
					return;
				} else if (request.getAttribute("canSendViaEmail").equals("S") && !hideSendEmailBar) {
					request.getRequestDispatcher("visualizadorEnviadorArquivo.jsp").forward(request, response);
					return;
				}
			}

			String contentType = arquivo.getContentType();
			
			// Without export rights, Excel files are refused outright. Unprotected files go to the
			// PDF viewer page with the print-app settings instead of being streamed.
			if (!permiteExportarRelatorio) {
				if ("application/x-msexcel".equals(contentType)) {
					response.setContentType("text/html");
					Writer out = response.getWriter();
					out.write("<html><body><font size=\"14\">" + I18nServerSideBundle.getString("msgUserNaoPossuiPermissaoExportarDados", VisualizadorArquivosServlet.class, authInfo.getLocale()) + "</font></body><html/>");
					out.flush();
					return;
				}

				if (!"S".equals(protegido)) {
					request.setAttribute("permiteImprimir", frontFacade.usuarioLogadoPodeImprimirPDF() ? "S" : "N");
					request.setAttribute("permiteExportar", "N");
					request.setAttribute("usaAppImpressao", MGECoreParameter.getParameterAsBoolean("global.usa.app.impressao") ? "S" : "N");
					request.setAttribute("port", String.valueOf(MGECoreParameter.getParameterAsInt("global.porta.app.impressao")));
					request.getRequestDispatcher("visualizadorPDF.jsp").forward(request, response);
					return;
				}
			} 

			if (permiteExportarRelatorio || "S".equals(protegido) || sanPdfViewer ) 
			{
				if (contentType != null) {
					response.setContentType(contentType);
				} else {
					response.setContentType("application/octet-stream");
				}

				// PDF, Word and vnd.ms-excel files open inline unless a download is forced, and
				// PDFs get ".pdf" appended, e.g. "relatorio" becomes "relatorio.pdf". Every other
				// type is sent as an attachment.
				if (("application/pdf".equals(contentType) || "application/msword".equals(contentType) || "application/vnd.ms-excel".equals(contentType)) && !forcarDownload) {
					if ("application/pdf".equals(contentType)) {
						fileName += ".pdf";
					}
					response.addHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
				} else {
					response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
				}

				InputStream in = arquivo.getInputStream();
				try {
				ServletOutputStream out = response.getOutputStream();

				// The Jasper print is exported as XML and gzip-compressed on the fly, so no
				// Content-Length is set because the compressed size is not known in advance.
				if(fileJasper){
					GZIPOutputStream gzip = new GZIPOutputStream(out);
					JasperExportManager.exportReportToXmlStream(in, gzip);
					gzip.flush();
					in.close();
					gzip.close();
				} else {
					// The length is cast to int, which matches the stored size only for files
					// under 2 GB.
					response.setContentLength((int) arquivo.getSize());
					byte[] buff = new byte[BUFFER_MAX_SIZE];
	
					int readen = 0;
					while ((readen = in.read(buff)) != -1) {
						out.write(buff, 0, readen);
					}
	
					out.flush();
					in.close();
				}
				} finally {
					// The finally block closes the input even when the copy or the export throws.
					in.close();
				}
				
				// The key is dropped from the session after streaming. The file itself is deleted
				// only when the temporary-file cleaner no longer tracks this key.
				request.getSession().removeAttribute(chave);
				if (LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(chave) == null) {
					arquivo.delete();
				}
			}
		} catch (Exception e) {
			// Failures are logged and answered with 500 only while nothing has been committed,
			// because once headers or bytes are sent the status can no longer change.
			e.printStackTrace();
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
