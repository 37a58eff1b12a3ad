/*
 * Builds and serves the launcher page for a module whose ID is taken from the request URL, as
 * HTML5, XHTML5 or React. doPost, also reached through doGet, first gates dashboard access. It
 * then gathers request parameters, licensed-product flags and authorization data into a map while
 * a Jape session and a JDBC session are open, and loads a template resource whose placeholders it
 * fills before parsing it into a JDOM document. The map becomes a script that sets window
 * properties; include files, applets, dynaform configs and a start-up notice are added to head and
 * body. The document is then written pretty-printed after an HTML5 doctype, and any exception
 * inside the session block yields an HTML error page instead.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.GlobalIDManager;
import br.com.meldaria.dwf.view.html.render.LauncherAppletUtil;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.aviso.tela.AvisoInicializacaoTelaLoader;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.webconn.WebConnUtil;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import br.com.meldaria.dwf.view.applets.util.UserAgentUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Html5Launcher extends SnkDefaultServlet
{

  private static final String PURE_DYNAFORM_MODULE = "DynaformLauncher";
  private static final String PURE_HIERARCHY_DYNAFORM_MODULE = "HierarchyDynaformLauncher";
  /**
   * Group 1 captures only the optional minus sign, so doPost treats "&nuDsb=-3" as an embedded
   * dashboard and "&nuDsb=3" as a normal one; a query string that begins with nuDsb has no leading
   * '&' and does not match.
   */
  private static final Pattern patternEmbeddedDashboard = Pattern.compile("&nuDsb=(-)?\\d+"); //começando com numero ou negativo
  /**
   * Resource names, as moduleID plus ".html5" or ".xhtml5", that go through the dashboard/report
   * branch of doPost before checkAccessPage is called.
   */
  private static ArrayList<String> artefatosSemAutorizacao;

  static
  {
    artefatosSemAutorizacao = getArtefatos();
  }
  /**
   * Maps a module ID to the class name of its AvisoInicializacaoTelaLoader; it is read once at
   * class load and consulted at the end of doPost.
   */
  private static Map<String, String> avisosInicializacao = FlexLauncher.getAvisosInicializacao();


  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    doPost(req, resp);
  }

  /**
   * Read once at class load and substituted for {SYS_VERSION} in the HTML templates.
   */
  private static String sysVersion = DynamicUtil.getVersionID();

  @SuppressWarnings("rawtypes")
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {


	resp.setHeader("Cache-Control", "no-cache");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", 0);
    
    StringBuffer requestURL = req.getRequestURL();
    // Takes the text between the last '/' and the last '.', so ".../mge/Dashboard.html5" gives
    // "Dashboard" and ".../vendas.Pedido.html5" gives "vendas.Pedido".
    String moduleID = requestURL.substring(requestURL.lastIndexOf("/") + 1, requestURL.lastIndexOf("."));
    String resourceId = StringUtils.getEmptyAsNull(req.getParameter("resourceID"));
    String isReact = StringUtils.getEmptyAsNull(req.getParameter("isReact"));
    String workspaceResourceID = StringUtils.getEmptyAsNull(req.getParameter("workspaceResourceID"));

    // Any non-empty flowID skips both the hasAccess redirect and checkAccessPage below.
    boolean isModoFlow = StringUtils.isNotEmpty(req.getParameter("flowID"));

    if (ApplicationProfileManager.getInstance().isJivaW() && "Dashboard".equals(moduleID))
    {
      boolean isEmbeddedDashboard = false;
      // A null query string is turned into "" so the matcher can run; a non-embedded Dashboard
      // request is redirected until DashboardUtil reports that its count has run.
      Matcher mEmbeddedDash = patternEmbeddedDashboard.matcher(StringUtils.getNullAsEmpty(req.getQueryString()));
      if (mEmbeddedDash.find())
      {
        String signalEmbeddedDash = mEmbeddedDash.group(1);
        if (signalEmbeddedDash != null)
          isEmbeddedDashboard = true;
      }

      if(!isEmbeddedDashboard)
      {
        if(!DashboardUtil.getInstance().executouContagem())
        {
          resp.sendRedirect("/mge/dashboardNaoAutorizadoErroJob.html");
          return;
        }
      }
    }

    // Every entry ends up as a window property in the page. Later puts replace earlier ones, so
    // request parameters can override URIServiceBroker and moduleID, while PROFILEID, the opc
    // flags, UID, VSS, RE, RAS and PCSF, put afterwards, always carry the server's value.
    HashMap<String, String> appParams = new HashMap<String, String>();
    boolean isXHTML5 = requestURL.indexOf(".xhtml5") > -1;
    ServletContext context = req.getSession().getServletContext();
    Document doc = null;

    if (StringUtils.getEmptyAsNull(context.getServletContextName()) != null)
      appParams.put("URIServiceBroker", context.getServletContextName());
    if (StringUtils.getEmptyAsNull(moduleID) != null)
      appParams.put("moduleID", moduleID);

    if (req.getParameterNames() != null)
    {
      Enumeration ite = req.getParameterNames();
      while (ite.hasMoreElements())
      {
        String parameterName = (String)ite.nextElement();
        appParams.put(parameterName, req.getParameter(parameterName));
      }

    }

    appParams.put("PROFILEID", ApplicationProfileManager.getInstance().getProfileId());

    String listOpc = "";
    // Each licensed product key k adds "opck"=1 and an entry to LISTOPC; keys "0001" and "0009"
    // give "opc0001=1;opc0009=1" in key-set order. Without SAS only opc0009 is set.
    if (MGEUtils.isSasPresent())
    {
      for (String key : SASComm.getLicensedProducts().keySet()) {
        appParams.put("opc" + key, "1");

        if (listOpc != "") {
          listOpc = listOpc + ";";
        }
        listOpc = listOpc + "opc" + key + "=1";
      }
    }
    else
    {
      appParams.put("opc0009", "1");

      if (listOpc != "") {
        listOpc = listOpc + ";";
      }
      listOpc = listOpc + "opc0009=1";
    }

    appParams.put("LISTOPC", listOpc);

    // A missing User-Agent header becomes "" so toLowerCase cannot fail; isMobile later decides
    // between removing the applets and adding applet i18n.
    String userAgentStr = StringUtils.getNullAsEmpty(req.getHeader("User-Agent")).toLowerCase();
    boolean isMobile = UserAgentUtils.isMobile(userAgentStr);

    if (resourceId != null)
    {
      MGEUtils.tratarControleBloqueado(resourceId, resp, req.getRequestURL());

      appParams.put("RESOURCEID", resourceId);
    }
    // Adiciona o mge session
    String mgeSession = StringUtils.getEmptyAsNull(req.getParameter("mgeSession"));
    if (mgeSession != null)
      appParams.put("MGESESSION", mgeSession);

    AuthenticationInfo authInfo = null;
    JapeSession.SessionHandle hnd = null;
    BigDecimal userID = null;
    I18nManager i18n = I18nManager.getInstance();
    // Both sessions opened in the try below are closed in the finally on every exit, including the
    // redirects and the error page.
    JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    try
    {
      hnd = JapeSession.open();
      jdbc.openSession();
      MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
      DWFCRUDFacade crud = (DWFCRUDFacade)frontFacade.getDWFCrudFacade();

      GlobalIDManager.generateGlobalIDForHtml5Launcher(mgeSession, appParams);
      authInfo = frontFacade.getAuthenticationInfo();
      // authInfo is made current before the facade lookups and access checks that follow; it is
      // reused after the try for the locale and the dynaform block.
      authInfo.makeCurrent();
      userID = authInfo.getUserID();

      Map<String, String> propsControle = LauncherApplicationUtil.getPropriedadesControle(crud, resourceId);

      // The template is loaded before the access checks, so a template that cannot be read ends in
      // the error page even for a user who would be redirected.
      if ("true".equals(isReact))
        doc = getReactTemplate(moduleID,authInfo.getLocale(),context);
      else
        doc = getHtmlTemplate(moduleID, authInfo.getLocale(), isXHTML5, context);

      // On refusal the method returns right after the redirect; the finally block still closes
      // both sessions.
      if(!isModoFlow && !LauncherApplicationUtil.hasAccess(moduleID, resourceId, userID, propsControle) )
      {
        resp.sendRedirect("/mge/telaNaoAutorizada.html");
        return;
      }

      String resource = isXHTML5 ? moduleID + ".xhtml5" : moduleID + ".html5";
      String parameterCtrl = null;
      boolean permissionAccess = true;
      // For the two listed resources: a nuGdg parameter skips checkAccessPage entirely, a nuDsb
      // value is passed as the control parameter, and anything else is treated as a report whose
      // resourceID must pass verifyResourceIDReportLauncher.
      if (artefatosSemAutorizacao.contains(resource))
      {
        // Para o caso do Dashboard
        if (req.getParameter("nuGdg") != null)
        {
          permissionAccess = false;
        }
        else if (req.getParameter("nuDsb") != null)
        {
          parameterCtrl = req.getParameter("nuDsb");
        }
        // Para o caso do Report
        else
        {
          if(!LauncherApplicationUtil.verifyResourceIDReportLauncher(moduleID, resourceId))
          {
            permissionAccess = false;
          }
          else if (LauncherApplicationUtil.verifyResourceIDReportLauncher(moduleID, resourceId))
          {
            // Skips "rfe" and the character after it, then keeps the part before the next dot:
            // "x.rfe.57.1" gives "57", and "x.rfe.57" gives "57".
            String rfeValue = resourceId.substring(resourceId.indexOf("rfe") + 4);
            if (rfeValue.contains("."))
            {
              parameterCtrl = rfeValue.split("[.]")[0];
            }
            else
            {
              parameterCtrl = rfeValue;
            }
          }
        }
      }
      // Any exception thrown by checkAccessPage is caught below and rendered as the error page.
      if(!isModoFlow && permissionAccess)
      {
        LauncherApplicationUtil.checkAccessPage(resource, resourceId, parameterCtrl, req.getParameter("entityName"));
      }

      appParams.put("UID", userID.toString());

      // Verifica se o usuario possui acesso a tela e se os artefatos sas foram validados ou nao.
      LauncherApplicationUtil.SasValidateInfo sasValidateInfo = LauncherApplicationUtil.verificarAcessoTela(crud, resourceId, req, authInfo);
      // Verifica se o usuario possui acesso a tela
      if (!sasValidateInfo.isAccess)
      {
        // The message of this exception reaches the user through buildHtmlErrorSAS in the catch
        // block.
        throw new IllegalStateException("Acesso negado pelo servidor de licen\u00E7as.");
      }
      // Valida o sas
      if (sasValidateInfo.isValidatedSession)
      {
        appParams.put("VSS", "1");
      }
      else
      {
        appParams.put("VSS", "2");
      }

      boolean re = LauncherApplicationUtil.isReportarErros(propsControle);

      appParams.put("RE", re ? "1" : "0");

      appParams.put("labelCarregando", i18n.getDescricao(jdbc, "labelCarregando", authInfo.getLocale(), "Carregando..."));

      // Produzindo lista de nas siglas nas quais o usuario possui autorizacao.
      StringBuffer bufRAS = new StringBuffer();
      if (resourceId != null)
      {
        MGEAuthorizationManager.MGEResourceAuthorization resAuth = frontFacade.getMGEResourceAuthorization(resourceId);

        if (!resAuth.isSup)
        {
          if (isXHTML5 || "Dashboard".equals(moduleID) || "ApuracaoResultado".equals(moduleID))
          {
            for (Iterator ite = resAuth.getAuthorizationGroups().iterator(); ite.hasNext();)
            {
              String sigla = (String)ite.next();
              // Puts a ";" before every entry except the first.
              bufRAS.append((bufRAS.length() > 0) ? ";" : "");
              boolean hasAuth;

              // Tratamento para o caso da tela CentralNotas: a autorizacao da grade G e definida pela configuracao do workspace.
              if ("br.com.meldaria.com.mov.CentralNotas".equals(resourceId) && "G".equals(sigla) && workspaceResourceID != null)
              {
                hasAuth = LauncherApplicationUtil.allowGridConfig(workspaceResourceID, frontFacade);
              }
              else
              {
                hasAuth = resAuth.hasAuthorization(sigla);
              }

              bufRAS.append(sigla).append("=").append(String.valueOf(hasAuth));
            }
          }
          else
          {
            for (String sigla : resAuth.getSiglasHasAuthorization())
            {
              bufRAS.append((bufRAS.length() > 0) ? ";" : "");
              bufRAS.append(sigla);
            }
          }
        }
        else
        {
          bufRAS.append("isSup");
        }
        // Newlines and trailing whitespace are stripped from the Base64 text so that it fits in
        // one JavaScript string literal; getBytes uses the platform default charset.
        appParams.put("RAS", Base64Impl.encode(bufRAS.toString().getBytes()).trim().replace("\n", ""));
      }
      else
      {
        appParams.put("RAS", "");
      }

      // PCSF is computed from the unencoded RAS text, and it is empty whenever RAS is empty
      // because there is no resourceId.
      appParams.put("PCSF", resourceId != null ? MGEAuthorization.f(bufRAS.toString()).replace("\n", "") : "");
    }
    catch (Exception e)
    {
      // When an exception has no message, the text "Erro interno." is shown.
      String erro = e.getMessage();
      if (e.getMessage() == null)
        erro = "Erro interno.";

      e.printStackTrace();

      resp.setContentType("text/html");
      // The error page is written through the output stream and the method returns, so the writer
      // used at the end of doPost is never requested on the same response.
      OutputStream out = resp.getOutputStream();
      String msg = LauncherApplicationUtil.buildHtmlErrorSAS(erro);
      out.write(msg.getBytes());
      out.flush();

      return;
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

    // doc is non-null here because every failure to build it returned from the catch block; the
    // template must have head and body children.
    Element htmlElem = doc.getRootElement();
    Element headElem = htmlElem.getChild("head");
    Element bodyElem = htmlElem.getChild("body");
    
    
    if (WebConnUtil.useWebConnection()) {
      headElem.addContent(WebConnUtil.buildWebConnVarsElement());
    }

    if (!isXHTML5)
    {
      "Dashboard|DashboardGOL|GerenteOnline|ApuracaoResultado".indexOf(moduleID);
    }

    if (!appParams.isEmpty()) {
      // The script is inserted at the index of the first link in head, so it comes before the
      // stylesheets.
      headElem.addContent(headElem.indexOf(headElem.getChild("link")), buildAppParamsScriptTag(appParams));
    }

    Element mgeParamsElement = processMGEParams(req, moduleID + ".parameters");
    if (mgeParamsElement != null)
    {
      // Inserted at the link's new index, which sits just after the params script, giving the
      // order script, params, link.
      headElem.addContent(headElem.indexOf(headElem.getChild("link")), mgeParamsElement);
    }

    LauncherApplicationUtil.addIncludeFile(req, moduleID + ".include", headElem, true, isXHTML5);

    // The returned element is searched below for an applets element.
    Element includeElem = LauncherApplicationUtil.addIncludeFile(req, moduleID + ".body", bodyElem, true, isXHTML5);

    try
    {
      // Uses the body include if it is itself named "applets", otherwise its first direct child
      // with that name, otherwise a new applets element appended to body. Any failure here is only
      // logged and the page is still served.
      if (WebConnUtil.useWebConnection() && WebConnUtil.usePrintApp())
      {
        Element appletElem = null;

        if (includeElem != null)
        {

          if ("applets".equalsIgnoreCase(includeElem.getName()))
          {
            appletElem = includeElem;
          }
          else
          {
            for (Object oChild : includeElem.getChildren())
            {
              Element c = (Element)oChild;
              if ("applets".equalsIgnoreCase(c.getName()))
              {
                appletElem = c;
                break;
              }
            }
          }
        }

        if (appletElem == null)
        {
          appletElem = new Element("applets");
          bodyElem.addContent(appletElem);
        }

        LauncherAppletUtil.addAppletsElement(appletElem);
      }
    }
    catch (Exception e)
    {
      System.out.println("Erro ao tentar colocar as tags do webConnection");
      e.printStackTrace();
    }

    if (isMobile)
    {
      // removeChild drops only the first direct body child named "applets".
      bodyElem.removeChild("applets");
    }
    else
    {
      LauncherApplicationUtil.addAppletI18n(bodyElem, headElem, authInfo.getLocale());
    }

    if (isXHTML5 && (PURE_DYNAFORM_MODULE.equals(moduleID) || PURE_HIERARCHY_DYNAFORM_MODULE.equals(moduleID)))
    {
      // Registers authInfo only when no authentication is current, and unregisters only what it
      // registered, so an authentication that was already current is left untouched.
      boolean registryAuth = AuthenticationInfo.getCurrentOrNull() == null;
      try
      {
        if (registryAuth)
        {
          authInfo.makeCurrent();
        }

        @SuppressWarnings("unchecked")
        Collection<DynaformInitializeHelper.DynaformConfig> configs = DynaformInitializeHelper.getInitializationConfigs(userID, resourceId, req.getParameter("entityName"));
        for (DynaformInitializeHelper.DynaformConfig config : configs)
        {
          LauncherApplicationUtil.addConfigurationAsJson(config.getKey(), config.getConfig(), bodyElem);
        }
      }
      finally
      {
        if (registryAuth)
        {
          AuthenticationInfo.unregistry();
        }
      }
    }
    if (avisosInicializacao.containsKey(moduleID))
    {
      try
      {
        // The loader class named for this module is created with its no-argument constructor. Any
        // failure, including a null title or message, is logged and the page is still served
        // without the notice.
        AvisoInicializacaoTelaLoader avisoLoader = (AvisoInicializacaoTelaLoader)ClasspathUtils.getClassFromContextClassLoader(avisosInicializacao.get(moduleID), AvisoInicializacaoTelaLoader.class.getClassLoader()).newInstance();
        AvisoInicializacaoTelaLoader.AvisoInicializacaoTela aviso = avisoLoader.loadAviso();
        if (aviso != null)
        {
          JsonParser jsonParser = new JsonParser();
          String strAviso = new String("{" + " title: '**TITLE_PLACE_HOLDER**'," + " message: '**MESSAGE_PLACE_HOLDER**'" + " }");
          // Backslashes are escaped before quotes so the added escapes are not doubled; the title
          // "It's" becomes 'It\'s' inside the single-quoted text that Gson's lenient parser
          // accepts.
          strAviso = strAviso.replace("**TITLE_PLACE_HOLDER**", aviso.title.replace("\\", "\\\\").replace("'", "\\'")).replace("**MESSAGE_PLACE_HOLDER**", aviso.message.replace("\\", "\\\\").replace("'", "\\'"));
          LauncherApplicationUtil.addConfigurationAsJson(resourceId + ".avisoIniciaLizacao", jsonParser.parse(strAviso), bodyElem, true);
        }
      }
      catch (Exception e)
      {
        System.out.println("N\u00E3o foi poss\u00EDvel carregar os avisos de iniciali\u00E7\u00E3o para a tela '" + resourceId + "'");
        e.printStackTrace();
      }
    }
    resp.setContentType("text/html; charset=UTF-8");
    // The doctype is written by hand because the format omits the XML declaration.
    resp.getWriter().append("<!doctype html>\n");

    XMLOutputter outter = new XMLOutputter();
    Format format = Format.getPrettyFormat();
    // Expanding empty elements keeps tags such as an empty script as an open and close pair, which
    // HTML parsers need.
    format.setExpandEmptyElements(true);
    format.setEncoding("UTF-8");
    format.setOmitDeclaration(true);
    outter.setFormat(format);
    resp.getWriter().append(outter.outputString(doc));
    resp.getWriter().flush();
  }

  private InputStream getAppFileAsStream(HttpServletRequest request, String includeName)
    throws Exception
  {
    return LauncherApplicationUtil.getAppFileAsStream(request, includeName, true);
  }

  /**
   * Reads the parameters file one key per line; the TreeSet trims, sorts and removes duplicate
   * keys, and a blank line becomes an empty key. A missing file yields an empty set, and any
   * exception returns null so that no params element is added.
   */
  private Element processMGEParams(HttpServletRequest req, String includeName)
  {
    try
    {
      Collection<String> params = new TreeSet<String>();
      InputStream is = getAppFileAsStream(req, includeName);
      if (is != null)
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String chaveParam;
        try
        {
          while ((chaveParam = reader.readLine()) != null)
          {
            params.add(chaveParam.trim());
          }
        }
        finally
        {
          reader.close();
        }
      }

      return TagParamsProcessor.buildTag(params);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads a class-relative template, pads it with a line separator before and after, and replaces
   * the placeholders. For XHTML5 any locale other than en_US or es_ES becomes pt_BR, so fr_FR
   * gives pt_BR. A missing resource or a parse failure is rethrown as IllegalStateException naming
   * the file.
   */
  private Document getHtmlTemplate(final String moduleID, String locale, boolean isXHTML5, ServletContext context)
  {
    String fileToRead = "Html5LauncherTemplate.html";

    if (isXHTML5)
    {
      fileToRead = "XHtml5LauncherTemplate.html";
      if (!"en_US".equals(locale) && !"es_ES".equals(locale))
      {
        locale = "pt_BR";
      }
    }

    try
    {
      InputStream is = getClass().getResourceAsStream(fileToRead);

      StringBuffer source = new StringBuffer();

      BufferedReader br1 = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      String line = null;
      String newLine = System.getProperty("line.separator");
      source.append(newLine);

      try
      {
        while ((line = br1.readLine()) != null)
        {
          source.append(line);
          source.append(newLine);
        }
      }
      finally
      {
        br1.close();
      }

      source.append(newLine);

      StringUtils.replaceString("{MODULE_ID}", moduleID, source, true);
      StringUtils.replaceString("{LOCALE}", locale, source, true);
      StringUtils.replaceString("{SYS_VERSION}", sysVersion, source, true);

      if (isXHTML5)
      {
        String cssName = ApplicationProfileManager.getInstance().isJivaW() ? "jiva" : "snk";
        StringUtils.replaceString("{CSS_NAME}", cssName, source, true);

        StringUtils.replaceString("{PROFILEID}", ApplicationProfileManager.getInstance().getProfileId(), source, true);

        String libs = StringUtils.getNullAsEmpty(LauncherApplicationUtil.getLibIncludeString(context, moduleID, isXHTML5));
        StringUtils.replaceString("{LIB_SCRIPTS}", libs, source, false);
      }

      return XMLUtils.buildDocumentFromString(source.toString());
    }
    catch (Exception e)
    {
      IllegalStateException error = new IllegalStateException("N\u00E3o foi poss\u00EDvel carregar o " + fileToRead);
      error.initCause(e);
      throw error;
    }
  }

  /**
   * Each entry becomes ` window["key"] = "value"; `, so moduleID=Dashboard gives
   * window["moduleID"] = "Dashboard";. A null value is written as the text null inside the quotes.
   */
  private Element buildAppParamsScriptTag(Map<String, String> appParams)
  {
    Element scriptElem = new Element("SCRIPT");
    scriptElem.setAttribute("type", "text/javascript");

    StringBuffer script = new StringBuffer();
    for (Map.Entry entry : appParams.entrySet())
    {
      String value = (String)entry.getValue();
      // Escapa o valor para que ele nao encerre a string JavaScript
      if (value != null)
      {
        value = escapeJsString(value);
      }
      script.append(" window[\"").append(escapeJsString(String.valueOf(entry.getKey()))).append("\"]");
      script.append(" = \"").append(value).append("\"; ");
    }

    scriptElem.addContent(script.toString());

    return scriptElem;
  }

  private static String escapeJsString(String text)
  {
    // The backslash is replaced first so that the backslashes added by later replacements are not
    // doubled; U+2028 and U+2029 are escaped because they end string literals in older JavaScript.
    // For example, a"b becomes a\"b.
    return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
  }

  /**
   * Only lang="en" is replaced, with the user's locale. applicationName, the first dot-separated
   * part of moduleID ("vendas.Pedido" gives "vendas"), is used only in the error message.
   */
  private Document getReactTemplate(final String moduleID, String locale, ServletContext context)
  {
    String fileToRead = "ReactLauncherTemplate.html";

    String applicationName = "";
    applicationName = moduleID.split("\\.") != null && moduleID.split("\\.").length > 0 ? moduleID.split("\\.")[0] : null;


    try
    {
      InputStream is = getClass().getResourceAsStream(fileToRead);

      StringBuffer source = new StringBuffer();

      BufferedReader br1 = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      String line = null;
      String newLine = System.getProperty("line.separator");
      source.append(newLine);

      try
      {
        while ((line = br1.readLine()) != null)
        {
          source.append(line);
          source.append(newLine);
        }
      }
      finally
      {
        br1.close();
      }

      source.append(newLine);

      StringUtils.replaceString(
        "lang=\"en\"",
        "lang=\"" + locale + "\"",
        source,
        true);

      return XMLUtils.buildDocumentFromString(source.toString());
    }
    catch (Exception e)
    {
      IllegalStateException error = new IllegalStateException("N\u00E3o foi poss\u00EDvel carregar o " + applicationName);
      error.initCause(e);
      throw error;
    }
  }

  private static ArrayList<String> getArtefatos()
  {
    // Assigns the static field as well as returning it; the static initializer stores the returned
    // list.
    artefatosSemAutorizacao = new ArrayList<>();
    artefatosSemAutorizacao.add("Dashboard.html5");
    artefatosSemAutorizacao.add("ReportLauncher.xhtml5");

    return artefatosSemAutorizacao;
  }
}
