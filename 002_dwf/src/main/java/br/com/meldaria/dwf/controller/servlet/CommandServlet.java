/*
 * Serves requests whose servlet path names a tag: it may run a command named by the cmd parameter,
 * then forwards, redirects or renders that tag. init loads the tag map from a mandatory classpath
 * XML plus an optional module XML and builds the CommandManager from
 * WEB-INF/resources/commands.xml, publishing it in the servlet context. It also sets up the table
 * manager name and the widget renderer provider. GET and POST both go through process, which fills
 * thread locals, disables caching, runs the command with the request parameters and, when asked,
 * hands its return to DWRController under the screen id. renderTag creates the mapped
 * BodyTagSupport class for each request and runs it against a fresh PageContext.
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
   private CommandManager commandManager;
   /**
    * Maps each tag id to a fully qualified class name. It is filled once in init and only read
    * afterwards.
    */
   private Map tags;
   private String nomeXmlTagsModulos;
   private String tableManagerName;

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
           this.nomeXmlTagsModulos = servletConfig.getInitParameter("xmlTagsModulo");
           // tem que ser configurado no startup
           tableManagerName = servletConfig.getInitParameter("tableManagerName");
           tags = new HashMap();
           // initTags throws a RuntimeException when parsing fails. That happens outside the inner
           // try, so it is not converted into a ServletException.
           initTags(nomeXmlTagsModulos);

           // construindo o commmandManager
           commandManager = new CommandManagerImpl(servletConfig.getServletContext().getServletContextName());
           DynamicLog.getInstance("br/com/meldaria/dwf/resources/log.xml");
           ServerUtils.getInstance();

           try {
               // The old attribute is removed before loading, so if commands.xml fails to load, no
               // CommandManager stays published in the context.
               getServletContext().removeAttribute("CommandManager");
               InputStream commandsXMLStream = getServletContext().getResourceAsStream("/WEB-INF/resources/commands.xml");
               // A missing commands.xml is not an error; the manager is then published without
               // loaded commands.
               if (commandsXMLStream != null) {
                   commandManager.load(commandsXMLStream);
               }

               // colocando no contexto
               getServletContext().setAttribute("CommandManager", commandManager);

               if (tableManagerName != null) {
                   // This only records the name; the table manager itself is looked up each time
                   // getTableManager is called.
                   ConfigScreenRender.getInstance(getServletContext()).initTableManager(tableManagerName);
               }

               InputStream renderXMLStream = getServletContext().getResourceAsStream("/WEB-INF/resources/Renderdef.xml");
               // The default gender group is set only together with the renderer provider, so both
               // are absent when Renderdef.xml is missing.
               if (renderXMLStream != null) {
                   getServletContext().setAttribute("br.com.meldaria.dwf.view.widgetRenderProvider",
                           RendererProvider.buildProvider(renderXMLStream));
                   getServletContext().setAttribute("br.com.meldaria.dwf.view.defaultGenderGroup", "HTML");
               }

           }
           catch (Exception e) {
               e.printStackTrace();
               // The servlet exception carries the last non-empty message found in the cause chain
               // and keeps the original exception as its cause.
               ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e));
               servletException.initCause(e);
               throw servletException;
           }

       }
       finally {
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

   private Map buildDataCommand(HttpServletRequest request) {
       // Only the first value of each parameter is kept, since getParameter returns the first of
       // several values.
       Enumeration enumeration = request.getParameterNames();
       Map retData = new HashMap();
       while (enumeration.hasMoreElements()) {
           String nomePar = (String) enumeration.nextElement();
           retData.put(nomePar, request.getParameter(nomePar));
       }

       return retData;
   }

   private PageContext createPageContext(HttpServletRequest req, HttpServletResponse resp) {
       JspFactory factory = JspFactory.getDefaultFactory();
       // The page context is requested with a session, no error page, buffer size 0 (no buffering)
       // and autoflush on. It must be released afterwards, which renderTag does.
       return factory.getPageContext(this, req, resp, null, true, 0, true);
   }

   private String extractTagName(String servletPath) {
       // Takes the text between the leading '/' and the first dot, so '/grid.mge' gives 'grid'. A
       // path with no dot makes substring throw StringIndexOutOfBoundsException.
       int pos = servletPath.indexOf('.');
       return servletPath.substring(1, pos);
   }

   private void initTags(String nomeXmlTagsModulo) {
       ClassLoader cl = this.getClass().getClassLoader();
       InputStream tagsOpcionais = null;
       // The mandatory tags are loaded through this class's own class loader. The optional module
       // file is looked up only when the xmlTagsModulo parameter is set.
       InputStream tagsObrigatorias = cl.getResourceAsStream("br/com/meldaria/dwf/resources/tags.xml");

       if (nomeXmlTagsModulo != null) {
           tagsOpcionais = cl.getResourceAsStream(nomeXmlTagsModulo);
       }

       try {
           parseTagsObrigatoriasXml(tagsObrigatorias, tagsOpcionais);
       }
       catch (Exception e) {
           e.printStackTrace();
           throw new RuntimeException("Erro ao carregar as tags", e);
       }
       finally {
           // Both streams are closed on success and on failure; fechar skips null streams and only
           // prints errors raised while closing.
           fechar(tagsObrigatorias);
           fechar(tagsOpcionais);
       }
   }

   private static void fechar(InputStream in) {
       if (in != null) {
           try {
               in.close();
           }
           catch (IOException e) {
               e.printStackTrace();
           }
       }
   }

   private String parsePath(String path) {
       return path.substring(1, path.length() - 5);
   }

   private void parseTagsObrigatoriasXml(InputStream tagsObrigatorias, InputStream tagsOpcionais) throws JDOMException, IOException {
       SAXBuilder builderObr = new SAXBuilder();
       Document documentObr = builderObr.build(tagsObrigatorias);
       Element rootObr = documentObr.getRootElement();

       // Within the mandatory file, a later entry with the same id replaces an earlier one.
       List listTagObr = rootObr.getChildren("tag");
       Iterator ite = listTagObr.iterator();

       while (ite.hasNext()) {
           Element tagElement = (org.jdom.Element) (ite.next());
           // Every tag element needs both id and class attributes. A missing one throws, which
           // stops the remaining parsing and makes initTags fail.
           String tagId = tagElement.getAttribute("id").getValue();
           String tagClass = tagElement.getAttribute("class").getValue();

           tags.put(tagId, tagClass);
       }

       // The optional file is read only when the mandatory file parsed completely; a failure there
       // leaves the optional file unread.
       if (tagsOpcionais != null) {
           parseTagsOpcionaisXml(tagsOpcionais);
       }
   }

   private void parseTagsOpcionaisXml(InputStream tagsOpcionas) throws JDOMException, IOException {
       SAXBuilder builderOpc = new SAXBuilder();
       Document documentOpc = builderOpc.build(tagsOpcionas);
       Element rootOpc = documentOpc.getRootElement();

       List listTagOpc = rootOpc.getChildren("tag");
       Iterator ite = listTagOpc.iterator();

       while (ite.hasNext()) {
           Element tagElement = (org.jdom.Element) (ite.next());
           String tagId = tagElement.getAttribute("id").getValue();
           String tagClass = tagElement.getAttribute("class").getValue();

           // tags obrigatorias tem precedencia sobre as opcionais
           if (!tags.containsKey(tagId)) {
               tags.put(tagId, tagClass);
           }
       }
   }

   private void printInfo(HttpServletRequest request, HttpServletResponse response) {
       getServletConfig();
   }

   private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException {

       ThreadLocalWrapper.setServletContext(getServletContext());
       ThreadLocalWrapper.setRequest(request);
       ThreadLocalWrapper.setResponse(response);
       String nomeTag = extractTagName(request.getServletPath());

       // Caching is disabled for every response. setDateHeader with 1 sets Expires to one
       // millisecond after the epoch, a date that is always in the past.
       response.setHeader("Pragma", "No-cache");
       response.setHeader("Cache-Control", "no-cache,no-store,max-age=0");
       response.setDateHeader("Expires", 1);
       request.getParameter("fw");
       String cmdId = request.getParameter("cmd");

       AbstractCommandResponse commandResponse = null;
       // Without a cmd parameter no command runs and commandResponse stays null, so the request
       // falls through to rendering the tag.
       if (cmdId != null) {
           try {

               Map data = buildDataCommand(request);
               // This is decided from the request parameters before the command runs. When it is
               // true, idTela must hold a number; otherwise the BigDecimal constructor throws and
               // the request fails with a ServletException.
               boolean empilhaCmd = DWRController.isEmpilhaCommandRet(data);

               CommandContext commandContext = new CommandContextImpl(request, response, getServletContext());
               commandResponse = commandManager.executeCommand(cmdId, data, commandContext);
               DynamicLog.getLog().info("retorno keys: " + commandResponse.getData().keySet());
               DynamicLog.getLog().info("ret: " + commandResponse.getData());

               if (empilhaCmd) {
                   BigDecimal idTela = new BigDecimal((String) data.get("idTela"));
                   Map mapRet = new HashMap();
                   // The command's return is copied into a fresh map and handed to
                   // DWRController.putCommandRetSession together with the screen id.
                   DWRController.addRetornoMap(mapRet, commandResponse);
                   DWRController.putCommandRetSession(mapRet, idTela);
               }
           }
           catch (Exception e1) {
               e1.printStackTrace();
               ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e1));
               servletException.initCause(e1);
               throw servletException;
           }
       }

       try {
           // Forward is checked before redirect, so a response flagged for both is forwarded.
           if (commandResponse != null && commandResponse.isForward()) {
               String forward = commandResponse.getForward();
               // criando o primeiro barra se ele nao existir
               if (!forward.startsWith("/")) {
                   forward = "/" + forward;
               }

               // ServletContext.getRequestDispatcher accepts only paths that start with '/', which
               // is why the slash is added above.
               RequestDispatcher rd = getServletContext().getRequestDispatcher(forward);
               rd.forward(request, response);
           }
           // direcionando para outra pagina
           else if (commandResponse != null && commandResponse.isRedirect()) {
               response.sendRedirect(commandResponse.getRedirect());
           }
           else {
               renderTag(nomeTag, request, response);
           }
       }
       catch (Exception e1) {
           e1.printStackTrace();
           ServletException servletException = new ServletException(ExceptionNavigator.getLastNotEmptyMessage(e1));
           servletException.initCause(e1);
           throw servletException;
       }

   }

   private void renderTag(String nomeTag, HttpServletRequest request, HttpServletResponse response) throws ServletException {

       BodyTagSupport classTag = null;
       if (classTag == null) {
           // An unknown tag name fails the request with a ServletException that names the tag.
           String tag = (String) tags.get(nomeTag);
           if (tag == null) {
               throw new ServletException("Tag não existe: " + nomeTag);
           }

           try {
               // A new tag instance is created for every request through the context class loader.
               // The class needs a public no-argument constructor and must extend BodyTagSupport;
               // otherwise the failure becomes a ServletException that keeps only the message.
               classTag = (BodyTagSupport) ClasspathUtils.getClassFromContextClassLoader(tag).newInstance();
           }
           catch (Exception e) {
               throw new ServletException(e.getMessage());
           }
       }

       PageContext pageContext = null;
       try {
           pageContext = createPageContext(request, response);
           classTag.setPageContext(pageContext);
           // Only doStartTag and doEndTag are called, and their return values are ignored.
           classTag.doStartTag();
           classTag.doEndTag();
       }
       catch (Exception e) {
           ServletException se = new ServletException(e.getMessage());
           se.initCause(e);
           throw se;
       }
       finally {
           if (pageContext != null) {
               // The page context is released even when the tag throws, returning it to the JSP
               // factory.
               JspFactory.getDefaultFactory().releasePageContext(pageContext);
           }
       }
   }

}
