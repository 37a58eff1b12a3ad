/*
 * Serves requests whose servlet path names a screen tag, optionally running a command first. At
 * init it builds a map from tag id to class name out of a mandatory tags.xml and an optional
 * module XML. It also creates a CommandManager loaded from commands.xml and publishes it and a
 * renderer provider as context attributes. Each GET or POST binds context, request and response to
 * the thread and disables caching. It then executes the command named by "cmd" if present, and
 * finally forwards, redirects or renders the tag through a JSP PageContext.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandContextImpl;
import br.com.meldaria.dwf.controller.command.CommandManager;
import br.com.meldaria.dwf.controller.command.CommandManagerImpl;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ServerUtils;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.RendererProvider;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionNavigator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class CommandServlet extends SnkDefaultServlet {

	/**
	 * Created in init and shared by every request thread; also published under the
	 * "CommandManager" context attribute.
	 */
	private CommandManager commandManager;
	/**
	 * Maps tag id to tag class name; filled only during init and read in renderTag.
	 */
	private Map tags;
	private String nomeXmlTagsModulos;
	private String tableManagerName;

	
	/**
	 * Construtor.
	 */
	public CommandServlet() {
		
	} 

	public void setTableManagerName(String tableManagerName) {
		this.tableManagerName = tableManagerName;
	}
	
	public String getTableManagerName() {
		return tableManagerName;
	}
	
	public void destroy() {
		super.destroy();
	}
	
	public void init() throws ServletException {
		super.init();
	}	
	
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		System.out.println("iniciando CommandServlet....");
				
		try {
			// Either parameter may be absent: a null module file name loads only the mandatory
			// tags, and a null table manager name skips table manager setup.
			nomeXmlTagsModulos = servletConfig.getInitParameter("xmlTagsModulo");
			tableManagerName = servletConfig.getInitParameter("tableManagerName");
			tags = new HashMap();
			//inicializa tags de tela
			initTags(nomeXmlTagsModulos);
			
			commandManager = new CommandManagerImpl(servletConfig.getServletContext().getServletContextName());			
			
			DynamicLog.getInstance("br/com/meldaria/dwf/resources/log.xml");
			ServerUtils.getInstance();		
			
			try {
				
				// Removing the old attribute first means a failed load leaves no CommandManager in
				// the context rather than a stale one.
				getServletContext().removeAttribute("CommandManager");
				InputStream commandsXMLStream = getServletContext().getResourceAsStream("WEB-INF/resources/commands.xml");
				
				// A missing commands.xml is not an error; the empty manager is still published.
				if(commandsXMLStream != null) {
					try {
						commandManager.load(commandsXMLStream);
					} finally {
						closeStream(commandsXMLStream);
					}
				}
				
				getServletContext().setAttribute("CommandManager", commandManager);
				
				if(tableManagerName != null) {
					ConfigScreenRender.getInstance(getServletContext()).initTableManager(tableManagerName);
				}
				
				InputStream renderXMLStream = getServletContext().getResourceAsStream("WEB-INF/resources/Renderdef.xml");
				
				// Without Renderdef.xml neither the renderer provider nor the default gender group
				// attribute is set.
				if(renderXMLStream != null) {
					try {
						getServletContext().setAttribute(
								"br.com.meldaria.dwf.view.widgetRenderProvider", 
								RendererProvider.buildProvider(renderXMLStream));
					} finally {
						closeStream(renderXMLStream);
					}
					getServletContext().setAttribute("br.com.meldaria.dwf.view.defaultGenderGroup", "HTML");
				}						
			} catch (Exception e) {
				e.printStackTrace();
				// The new exception takes its message from ExceptionNavigator and keeps the
				// original as cause, so init fails and the servlet is not put into service.
				ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e));
				servletException.initCause(e);
				throw servletException;
			}			
		} finally {			
			System.out.println("fim do init do CommandServlet....");
		}
	}	

	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		process(httpServletRequest, httpServletResponse);
	}

	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		process(httpServletRequest, httpServletResponse);
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Keeps only the first value of each parameter, as getParameter returns it; a parameter sent
	 * several times loses the other values.
	 */
	private Map buildDataCommand(HttpServletRequest request) {
		Enumeration enumeration;
		String nomePar;
		Map retData = new HashMap();
		enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			nomePar = (String) enumeration.nextElement();
			retData.put(nomePar, request.getParameter(nomePar));
		}
		return retData;
	}

	private PageContext createPageContext(HttpServletRequest req, HttpServletResponse resp) {
		JspFactory factory = JspFactory.getDefaultFactory();
		// Requests no error page, a session, buffer size 0 (no buffering) and autoflush.
		return factory.getPageContext(this, req, resp, null, true, 0, true);
	}

	/**
	 * Takes the text between the leading slash and the first dot: "/cadastro.mge" gives
	 * "cadastro". A path without a dot makes indexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	private String extractTagName(String servletPath) {
		int pos = servletPath.indexOf('.');
		return servletPath.substring(1, pos);
	}
	
	/**
	 * The optional stream is opened only when a module file name was configured; both streams are
	 * closed in finally whether or not parsing succeeds.
	 */
	private void initTags(String nomeXmlTagsModulo) {
		ClassLoader cl = this.getClass().getClassLoader();
		InputStream tagsOpcionais = null;
		InputStream tagsObrigatorias = cl.getResourceAsStream("br/com/meldaria/dwf/resources/tags.xml");

		if (nomeXmlTagsModulo != null) {
			tagsOpcionais = cl.getResourceAsStream(nomeXmlTagsModulo);
		}
		try {
			parseTagsObrigatoriasXml(tagsObrigatorias, tagsOpcionais);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(tagsObrigatorias);
			closeStream(tagsOpcionais);
		}
	}

	/**
	 * Accepts null so callers can pass streams that were never opened; close errors are only
	 * printed.
	 */
	private void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String parsePath(String path) {
		return path.substring(1, path.length() - 5);
	}

	/**
	 * Each "tag" child of the root needs both an "id" and a "class" attribute; a missing one makes
	 * getAttribute return null and getValue throw. Within this file a repeated id keeps its last
	 * class.
	 */
	private void parseTagsObrigatoriasXml(InputStream tagsObrigatorias, InputStream tagsOpcionais) throws JDOMException, IOException {

		SAXBuilder builderObr = new SAXBuilder();
		Document documentObr = null;
		Element rootObr = null;
		List listTagObr = null;

		documentObr = builderObr.build(tagsObrigatorias);
		rootObr = documentObr.getRootElement();
		listTagObr = rootObr.getChildren("tag");

		String tagId, tagClass;
		Iterator ite = listTagObr.iterator();

		while (ite.hasNext()) {
			Element tagElement = (Element) ite.next();
			tagId = tagElement.getAttribute("id").getValue();
			tagClass = tagElement.getAttribute("class").getValue();
			tags.put(tagId, tagClass);
		}

		if (tagsOpcionais != null) {
			parseTagsOpcionaisXml(tagsOpcionais);
		}
	}

	private void parseTagsOpcionaisXml(InputStream tagsOpcionas) throws JDOMException, IOException {

		SAXBuilder builderOpc = new SAXBuilder();
		Document documentOpc = null;
		Element rootOpc = null;
		List listTagOpc = null;

		documentOpc = builderOpc.build(tagsOpcionas);
		rootOpc = documentOpc.getRootElement();

		listTagOpc = rootOpc.getChildren("tag");

		String tagId, tagClass;
		Iterator ite = listTagOpc.iterator();

		while (ite.hasNext()) {
			Element tagElement = (Element) ite.next();
			tagId = tagElement.getAttribute("id").getValue();
			tagClass = tagElement.getAttribute("class").getValue();
			// Mandatory tags win: a module entry is added only when its id is not already present.
			if (!tags.containsKey(tagId)) {
				tags.put(tagId, tagClass);
			}
		}
	}

	private void printInfo(HttpServletRequest request,HttpServletResponse response ) {
		getServletConfig();
	}

	private void process(HttpServletRequest request,HttpServletResponse response ) throws ServletException {

		// Bound before anything else so commands and tags running on this thread can reach them.
		ThreadLocalWrapper.setServletContext(getServletContext());
		ThreadLocalWrapper.setRequest(request);
		ThreadLocalWrapper.setResponse(response);

		String nomeTag = extractTagName(request.getServletPath());
		
		response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache,no-store,max-age=0");
        response.setDateHeader("Expires", 1L);
        
        request.getParameter("fw");
        
		String cmdId = request.getParameter("cmd");

		AbstractCommandResponse commandResponse = null;
		// Without a "cmd" parameter no command runs and the request goes straight to tag
		// rendering.
		if (cmdId != null) {
			try {
				Map data = null;
				boolean empilhaCmd = false;
				data = buildDataCommand(request);
				// When true, the command response is also stored in the session under the screen
				// id, after the command has run.
				empilhaCmd = DWRController.isEmpilhaCommandRet(data);
				CommandContext commandContext = new CommandContextImpl(request, response, getServletContext());
				commandResponse =  commandManager.executeCommand(cmdId, data, commandContext);
				
				DynamicLog.getLog().info("retorno keys: " + commandResponse.getData().keySet()); 
				DynamicLog.getLog().info("ret: " + commandResponse.getData()); 
				
				if(empilhaCmd) {
					// "idTela" must be present and hold a valid decimal string; otherwise the
					// BigDecimal constructor throws and the failure is reported as a
					// ServletException like any command error.
					BigDecimal idTela = new BigDecimal((String) data.get("idTela"));
					Map mapRet = new HashMap();
					DWRController.addRetornoMap(mapRet, commandResponse);					
					DWRController.putCommandRetSession(mapRet, idTela);					
				}	
			
			} catch (Exception e1) {
				e1.printStackTrace();
				ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e1));
				servletException.initCause(e1);
				throw servletException;
			}
		}

		try {
			// A forward takes precedence over a redirect; with neither, or with no command at all,
			// the tag named by the path is rendered.
			if (commandResponse != null && commandResponse.isForward()) {
				String forward = commandResponse.getForward();
				// ServletContext.getRequestDispatcher needs a path beginning with "/", so
				// "tela.jsp" becomes "/tela.jsp".
				if (!forward.startsWith("/")) forward = "/"+ forward;
				RequestDispatcher rd = getServletContext().getRequestDispatcher(forward);
				rd.forward(request, response);
			} else if (commandResponse != null && commandResponse.isRedirect()) {
				response.sendRedirect(commandResponse.getRedirect());
			} else {
				renderTag(nomeTag, request, response);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e1));
			servletException.initCause(e1);
			throw servletException;
		}
	}

	/**
	 * Creates a new tag instance on each call from the class name mapped to nomeTag; the class
	 * must extend BodyTagSupport and have a public no-arg constructor. An unknown tag name raises
	 * a ServletException naming it.
	 */
	private void renderTag(String nomeTag, HttpServletRequest request,HttpServletResponse response) throws ServletException {

		BodyTagSupport classTag = null;

		if (classTag == null) {
			String tag = (String) tags.get(nomeTag);

			if (tag != null) {
				try {
					classTag = (BodyTagSupport) ClasspathUtils.getClassFromContextClassLoader(tag).newInstance();
				} catch (Exception e) {
					throw new ServletException(e.getMessage());
				}
			} else {
				throw new ServletException("Tag não existe: " + nomeTag);
			}
		}
		PageContext pageContext = null;
		try {
			pageContext = createPageContext(request, response);
			classTag.setPageContext(pageContext);
			classTag.doStartTag();
			classTag.doEndTag();
		} catch (Exception e) {
			ServletException se = new ServletException(e.getMessage());
			se.initCause(e);
			throw se;
		} finally {
			// The page context is released even when the tag throws, but only if creating it
			// succeeded.
			if (pageContext != null) {
				JspFactory.getDefaultFactory().releasePageContext(pageContext);
			}
		}
	}
}
