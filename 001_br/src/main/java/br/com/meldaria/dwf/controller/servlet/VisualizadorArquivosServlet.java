/*
 * Serves a file cached in the HTTP session, either by forwarding to a viewer page or by streaming
 * it as the response body. doPost reads the request into a FileViewerContext and looks the file up
 * in the session under the "chaveArquivo" key. Missing, empty or refused files get small HTML
 * pages instead. A request reaching a non-core context has the file copied into the main module
 * session and is redirected to the core "/mge/visualizadorArquivos.mge" address with the same
 * parameters. Streaming writes the headers, then the body, then drops the cached entry.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.fileviewer.FileViewerContext;
import br.com.meldaria.dwf.controller.fileviewer.FileViewerHelper;
import br.com.meldaria.dwf.view.applets.util.UserAgentUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modulemgr.ModuleMgr;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperExportManager;

/**
 * Servlet que centraliza a visualização de arquivos que estão em estado de cache (sessão HTTP) no servidor.
 * 
 */
public class VisualizadorArquivosServlet extends SnkDefaultServlet
{
	private static final long serialVersionUID = 8695656623234509311L;
	/**
	 * Size in bytes of the copy buffer used by writeGeneralFileResponse.
	 */
	private static final int BUFFER_MAX_SIZE = 536;

	public VisualizadorArquivosServlet()
	{
		super();
	}

	/**
	 * GET follows the same path as POST, so parameters may come from the query string or a form
	 * body.
	 */
	@Override
	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
	{
		doPost(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Any exception in the steps below becomes a 500 with the stack trace printed, but
		// sendError cannot alter a response already committed while streaming.
		try
		{
			FileViewerContext ctx = createContext(request);
			if (ctx.getFileKey()==null)
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND,"File not found");
				return;
			}
			
			SessionFile file = getFile(request, ctx);
			if (file==null)
			{
				writeMsgFileNotFound(request,response);
				return;
			}
			// A size of zero or less counts as empty.
			if (file.getSize()<=0)
			{
				writeMsgFileIsEmpty(request, response);
				return;
			}
			
			// The redirect comes after the lookup because the file found in this context's session
			// is what gets copied to the core session.
			if (!ctx.isCoreContext())
			{
				redirectToCoreContext(ctx, file, request, response);
				return;
			}
			
			// A partir deste ponto o servlet é o do core do módulo acionado.
			
			if (ctx.getFileName()==null)
				ctx.fileName(file.getName());

			// Refused only when both rules fail, for the viewer and the download alike. A user
			// without export rights can still get a PDF, but not a spreadsheet.
			if ((!ctx.isCanUserExportFile()) && (!hasSafeViewer(file)))
			{
				writeFileNotAuthorized(request,response);
				return;
			}

			// Verifica se o arquivo deve ser entregue para download.
			if (ctx.isForceDownload() || ctx.isIgnoreExportRule())
				forwardToFile(file, ctx, request, response);
			else
				forwardToViewer(file, ctx, request, response);
		}
		catch(Exception e)
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * Stores the file in the session that ModuleMgr returns for this session id, so the core
	 * servlet's getFile finds it under the same key. It then redirects and removes the entry from
	 * the current session.
	 */
	private void redirectToCoreContext(FileViewerContext ctx, SessionFile file, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession mgeSession = ModuleMgr.getSingleton().getMgeSession(request.getSession().getId()).getMgeSession();
		mgeSession.setAttribute(ctx.getFileKey(), file);
		response.sendRedirect(new StringBuilder().append("/mge/visualizadorArquivos.mge?").append(buildQueryString(request)).toString());
		request.getSession().removeAttribute(ctx.getFileKey());
	}

	/**
	 * Returns the raw query string when there is one. For a form body it re-encodes each name and
	 * value as UTF-8, one pair per value joined by '&', so a multi-valued parameter keeps
	 * "a=1&a=2".
	 */
	private String buildQueryString(HttpServletRequest request) throws Exception
	{
		if (request.getQueryString()!=null)
			return request.getQueryString();
		StringBuilder query = new StringBuilder();
		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			for (String value : request.getParameterValues(name))
			{
				if (query.length()>0)
					query.append('&');
				query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return query.toString();
	}

	/**
	 * Flags are true only for "S", ignoring case, except forceDownloadSpecific, which needs an
	 * uppercase "S". Empty key and name parameters become null, which doPost treats as a missing
	 * key and as "use the file's own name".
	 */
	private FileViewerContext createContext(HttpServletRequest request) throws Exception
	{
		return FileViewerContext
			   .create()
			   .fileKey(StringUtils.getEmptyAsNull(request.getParameter("chaveArquivo")))
			   .fileName(StringUtils.getEmptyAsNull(request.getParameter("saveToName")))
			   .context(request.getContextPath())
			   .protectedFile("S".equalsIgnoreCase(request.getParameter("protegido")))
			   .forceDownload(resolveForceDownload(request))
			   .ignoreExportRule("S".equalsIgnoreCase(request.getParameter("ignoraPodeExportarPdf")))
			   .canUserExportFile(FileViewerHelper.canUserExportFile(request))
			   .canUserPrintFile(FileViewerHelper.canUserPrintFile(request))
			   .forceDownloadSpecific("S".equals(request.getParameter("forcarDownload")))
			   .userAgent((String)request.getSession().getAttribute("userAgent"));
	}
	
	/**
	 * Download is forced when any of "download", "forcarDownload" or "sanPdfViewer" equals "S",
	 * ignoring case.
	 */
	private boolean resolveForceDownload(HttpServletRequest request)
	{
		if ("S".equalsIgnoreCase(request.getParameter("download")) || "S".equalsIgnoreCase(request.getParameter("forcarDownload")) || "S".equalsIgnoreCase(request.getParameter("sanPdfViewer")))
			return true;
		return false;
	}
	
	/**
	 * A file counts as viewable without export rights when its content type is PDF or its name
	 * marks it as a Jasper print.
	 */
	private boolean hasSafeViewer(SessionFile file)
	{
		if ("application/pdf".equalsIgnoreCase(file.getContentType()))
			return true;
		if (isJasperFile(file))
			return true;
		return false;
	}
	
	/**
	 * Matches ".jrprint" anywhere in the name, not only as the extension.
	 */
	private boolean isJasperFile(SessionFile file)
	{
		if (file.getName().indexOf(".jrprint")>-1)
			return true;
		return false;
	}
	
	private SessionFile getFile(HttpServletRequest request, FileViewerContext ctx) throws Exception
	{
		String attributeKey = ctx.getFileKey(); 
		Object attributeValue = request.getSession().getAttribute(attributeKey);
		if (attributeValue instanceof SessionFile)
			return (SessionFile) attributeValue;
		
		if ((attributeValue instanceof String) && (attributeKey.startsWith("file://")))
		{
			// O valor do atributo tem o formato "nome:content-type".
			File createdFile = new File(attributeKey.substring(6));
			String name = (String)attributeValue;
			// Splitting at the last colon lets the name contain colons: "r.pdf:application/pdf"
			// gives name "r.pdf" and type "application/pdf".
			int i = name.lastIndexOf(":");
			String type = name.substring(i+1);
			name = name.substring(0, i);
			if(type == null)
				type = "text/plain";
					
			SessionFile newSessionFile =  SessionFile.createSessionFile(name, type, createdFile);
			request.getSession().setAttribute(attributeKey, newSessionFile);

			return newSessionFile;
		}
		
		return null;
	}
	
	/**
	 * Like the other two message writers, this needs an authenticated user for the message locale
	 * and sends a small HTML page with the default status.
	 */
	private void writeMsgFileNotFound(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AuthenticationInfo authInfo = FileViewerHelper.getAuthenticatedUser(request);
		
		response.setContentType("text/html");
		Writer out = response.getWriter();
		out.write(new StringBuilder()
					    .append("<html><body><center><span style=\"font-size: 16px;\"><b>")
					    .append(I18nServerSideBundle.getString("msgArquivoNaoExistServidor",VisualizadorArquivosServlet.class, authInfo.getLocale()))
					    .append("</b></span></center></body><html/>").toString());
		out.flush();		
	}

	private void writeMsgFileIsEmpty(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AuthenticationInfo authInfo = FileViewerHelper.getAuthenticatedUser(request);

		response.setContentType("text/html");
		Writer out = response.getWriter();
		out.write(new StringBuilder()
					    .append("<html><body><center><span style=\"font-size: 16px;\"><b>")
					    .append(I18nServerSideBundle.getString("msgArquivoSolicitEstaVazio",VisualizadorArquivosServlet.class, authInfo.getLocale()))
					    .append("</b></span></center></body><html/>").toString());
		out.flush();		
	}

	private void writeFileNotAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AuthenticationInfo authInfo = FileViewerHelper.getAuthenticatedUser(request);

		response.setContentType("text/html");
		Writer out = response.getWriter();
		out.write(new StringBuilder()
						.append("<html><body><font size=\"14\">")
						.append(I18nServerSideBundle.getString("msgUserNaoPossuiPermissaoExportarDados",VisualizadorArquivosServlet.class, authInfo.getLocale()))
						.append("</font></body><html/>").toString());
		out.flush();
	}

	/**
	 * Passes the user's rights to the viewer JSP as request attributes holding "S" or "N". Sending
	 * by e-mail needs export rights plus the file's own flag.
	 */
	private void forwardToViewer(SessionFile file, FileViewerContext ctx, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		forwardAllowOperation("permiteImprimir", ctx.isCanUserPrintFile(),request);
		forwardAllowOperation("permiteExportar", ctx.isCanUserExportFile(),request);
		forwardAllowOperation("canSendViaEmail", ctx.isCanUserExportFile() && file.isCanSendViaEmail(),request);
		request.getRequestDispatcher("visualizadorEnviadorArquivo.jsp").forward(request, response);
	}
	
	private void forwardAllowOperation(String operation, boolean allowed, HttpServletRequest request)
	{
		request.setAttribute(operation, (allowed ? "S"  : "N"));		
	}
	
	/**
	 * PDF, Word and Excel content types are sent inline; all others go as attachments.
	 */
	private boolean isInlineFileHeader(SessionFile file)
	{
		if ("application/pdf".equalsIgnoreCase(file.getContentType()) || 
			"application/msword".equalsIgnoreCase(file.getContentType()) || 
			"application/vnd.ms-excel".equalsIgnoreCase(file.getContentType()) ||
			"application/x-msexcel".equalsIgnoreCase(file.getContentType()) || 
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(file.getContentType()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * "forcarDownload=S" overrides the inline choice. For an inline PDF, ".pdf" is appended when
	 * missing, so "relatorio" becomes "relatorio.pdf". A null content type is sent as
	 * application/octet-stream.
	 */
	private void writeFileResponseHeader(SessionFile file, HttpServletResponse response, FileViewerContext ctx)
	{
		String fileName = ctx.getFileName();
		if (isInlineFileHeader(file) && !ctx.isForceDownloadSpecific())
		{
			if ("application/pdf".equals(file.getContentType()))
			{
				if (!fileName.contains(".pdf"))
				 fileName = fileName+".pdf";
			}
			
			response.addHeader("Content-Disposition","inline; filename=\""+fileName+"\"");
		}
		else
		{
			response.addHeader("Content-Disposition","attachment; filename=\""+fileName+"\"");
		}
		response.setContentType((file.getContentType()!=null?file.getContentType():"application/octet-stream"));
	}
	
	/**
	 * Converts the stored Jasper print to JasperReports XML and writes it gzip-compressed with no
	 * Content-Length. Closing the gzip stream writes its trailer and also closes the servlet
	 * output stream.
	 */
	private void writeJasperFileResponse(SessionFile file, HttpServletResponse response) throws Exception
	{
		// Trata arquivos do jasper.
		InputStream in = file.getInputStream();
		try
		{
			ServletOutputStream out = response.getOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			try
			{
				JasperExportManager.exportReportToXmlStream(in, gzip);
				gzip.flush();
			}
			finally
			{
				gzip.close();
			}
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Sets Content-Length from the file size, cast to int, then copies the stream in buffer-sized
	 * chunks.
	 */
	private void writeGeneralFileResponse(SessionFile file, HttpServletResponse response) throws Exception
	{
		InputStream in = file.getInputStream();
		try
		{
			ServletOutputStream out = response.getOutputStream();
			response.setContentLength((int)file.getSize());
			
			byte buff[] = new byte[BUFFER_MAX_SIZE];
			int readen = 0;
			while ((readen = in.read(buff))!=-1)
				out.write(buff, 0, readen);
			
			out.flush();
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Runs only after the body is written. Mobile user agents keep the session entry, so they can
	 * request the same key again. The file is deleted unless
	 * LimpadorArquivosTemporariosJobBean.TempFileUtil returns a file for the key.
	 */
	private void cleanFileCache(SessionFile file, FileViewerContext ctx, HttpServletRequest request)
	{
		// Se a requisição não for feita por um dispositivo móvel remove o arquivo cacheado da sessão
		if (ctx.getUserAgent() == null || !UserAgentUtils.isMobile(ctx.getUserAgent()))
			request.getSession().removeAttribute(ctx.getFileKey());
		if (LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(ctx.getFileKey())==null)
			file.delete();		
	}

	private void forwardToFile(SessionFile file, FileViewerContext ctx, HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		// Inicio do tratamento de transmissão de "stream".
		writeFileResponseHeader(file, response, ctx);
		if (isJasperFile(file))
			writeJasperFileResponse(file, response);
		else
			writeGeneralFileResponse(file, response);
		cleanFileCache(file, ctx, request);
	}
}
