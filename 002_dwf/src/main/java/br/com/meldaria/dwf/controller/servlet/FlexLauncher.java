/*
 * Builds and returns an XML launcher document for the page named in the request URL, and answers
 * GET and POST the same way. doPost gathers a query-string-style buffer of variables from a
 * parameter resource, the request parameters, licensed products, the account, the locale and an
 * interpreted header. It gathers these while a JapeSession and a JDBC session are open, and it
 * redirects and stops on any failure there, including denied screen access. After the sessions
 * close, it wraps those variables in markup and adds var elements plus an include-file element
 * carrying authorization, marshup and notice data. It then serializes the result with JDOM. The
 * static avisoLoaderByKey map is filled once at class load and only read per request.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.GlobalIDManager;
import br.com.meldaria.dwf.controller.util.I18nInterpreter;
import br.com.meldaria.dwf.controller.util.ThemeRegister;
import br.com.meldaria.dwf.view.html.render.LauncherAppletUtil;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.aviso.tela.AvisoInicializacaoTelaLoader;
import br.com.meldaria.modelcore.extension.ExtensionInfo;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.webconn.WebConnUtil;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UserAgentUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class FlexLauncher extends SnkDefaultServlet {
  /**
   * Maps a page name to the class name of its notice loader; the static initializer puts its
   * single entry, and doPost reads it for every request, so it must not be changed after class
   * loading.
   */
  private static Map<String, String> avisoLoaderByKey = new HashMap<>();

  /**
   * Reads a servlet-context resource at a fixed prefix plus fileName and interprets it for the
   * locale with I18nInterpreter. It Base64-encodes the text, URL-encodes that, and returns it
   * after a fixed prefix. It returns null when the resource is absent or any step throws; doPost
   * then skips the header through getEmptyAsNull.
   */
  private String loadInterpretedResource(HttpServletRequest request, String fileName, String locale) {
    String result = null;
    InputStream input = null;
    try {
      StringBuffer fullPath = new StringBuffer(LauncherApplicationUtil.decryptString(""));
      fullPath.append(fileName);
      input = request.getSession().getServletContext().getResourceAsStream(fullPath.toString());
      // A missing resource is a normal case and yields null, not an exception, so pages without a
      // header still launch.
      if (input == null) {
        String str = null;
        return str;
      }

      I18nInterpreter i18nInterpreter = new I18nInterpreter();

      // The returned value is this fixed prefix followed by the encoded text, ready to be joined
      // to flexVars after an '&'.
      StringBuffer buffer = new StringBuffer(LauncherApplicationUtil.decryptString(""));

      // The stream must be read before getInterpretado is asked for a locale, since the
      // interpreter works from what readStream loaded.
      i18nInterpreter.readStream(input);

      String intrepretado = i18nInterpreter.getInterpretado(locale);
      String encondedIntrepretado = Base64Impl.encode(intrepretado.getBytes(LauncherApplicationUtil.decryptString(""))).toString();

      buffer.append(URLEncoder.encode(encondedIntrepretado, LauncherApplicationUtil.decryptString("")));
      result = buffer.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // The stream is closed whether interpretation worked or not; a failing close is swallowed so
      // it cannot replace the real result.
      if (input != null)
        try {
          input.close();
        }
        catch (Exception ignored)
        {
          // a failure while closing is ignored
        }
    }
    return result;
  }

  /**
   * Lowercases the user agent and reports whether it contains a fixed token; a null agent gives
   * false. doPost uses this to pick the parameter key suffix when reading the default plugin
   * setting.
   */
  private boolean isIeBrowser(String userAgent) {
    if ((userAgent != null) && (userAgent.toLowerCase().indexOf(LauncherApplicationUtil.decryptString("")) >= 0)) {
      return true;
    }
    return false;
  }

  /**
   * Creates one var element with two attributes, the second holding content, plus fixed text.
   * doPost calls it for the six version-suffixed entries and the optional print-app entry.
   */
  private Element buildVarElement(String content) {
    Element varElement = new Element(LauncherApplicationUtil.decryptString(""));
    varElement.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    varElement.setAttribute(LauncherApplicationUtil.decryptString(""), content);
    varElement.addContent(LauncherApplicationUtil.decryptString(""));
    return varElement;
  }

  /**
   * GET is routed to doPost so both methods produce the same document and share its redirect
   * handling.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    doPost(request, response);
  }

  /**
   * Builds a parameter list from a copy of the default params plus each trimmed line of the
   * resource at a fixed prefix plus jspMenuPath. It hands the list to MGEParamToFlexVarsProcessor
   * and appends a non-null result after a fixed separator. Errors are printed and leave flexVars
   * as far as it got.
   */
  private void appendFlexVars(StringBuffer flexVars, HttpServletRequest request, String jspMenuPath) {
    InputStream input = null;
    try {
      // Copying into a new ArrayList means the lines added below go to this list, not to the
      // collection returned by getDefaultParams.
      Collection params = new ArrayList(MGEParamToFlexVarsProcessor.getDefaultParams());
      input = request.getSession().getServletContext().getResourceAsStream(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(jspMenuPath).toString());
      if (input != null) {
        // Uses the platform default charset; blank lines are kept as empty strings after trim.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;
        while ((line = reader.readLine()) != null)
          params.add(line.trim());

      }

      // When there are no defaults and no resource, the processor is not called and nothing is
      // appended.
      if (!params.isEmpty()) {
        MGEParamToFlexVarsProcessor parser = new MGEParamToFlexVarsProcessor();
        String result = parser.process(params);

        if (result != null)
          flexVars.append(LauncherApplicationUtil.decryptString("")).append(result);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      if (input != null)
        try {
          input.close();
        }
        catch (Exception ignored)
        {
          // a failure while closing is ignored
        }
    }
  }

  /**
   * Builds the launcher document in two phases. Inside the session try block it does
   * authentication, access checks and variable collection; any exception there redirects and
   * returns. After that it assembles and writes the XML, with the sessions already closed.
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    StringBuffer pageURL = request.getRequestURL();
    // The page name is the text after the last occurrence of one fixed marker and before the last
    // occurrence of another. substring needs ultimaPos >= primeiraPos, and if the first marker is
    // absent primeiraPos is 0.
    int primeiraPos = pageURL.lastIndexOf(LauncherApplicationUtil.decryptString("")) + 1;
    int ultimaPos = pageURL.lastIndexOf(LauncherApplicationUtil.decryptString(""));
    String jspPageName = pageURL.substring(primeiraPos, ultimaPos);

    // Response headers are set before anything is written, including a date header set to epoch
    // time 0.
    response.setHeader(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    response.setHeader(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    response.setDateHeader(LauncherApplicationUtil.decryptString(""), 0L);

    Document doc = new Document();

    Element plwDocument = new Element(LauncherApplicationUtil.decryptString(""));
    Element plw = new Element(LauncherApplicationUtil.decryptString(""));
    String context = getServletContext().getServletContextName();

    StringBuffer flexVars = new StringBuffer();

    String bloqueado = request.getParameter(LauncherApplicationUtil.decryptString(""));

    // A non-empty blocked-control parameter is handed to MGEUtils with the response; the method
    // then carries on building the page.
    if (StringUtils.getEmptyAsNull(bloqueado) != null) {
      MGEUtils.tratarControleBloqueado(bloqueado, response, request.getRequestURL());
    }

    // The parameter resource for this page is its name plus a fixed suffix.
    appendFlexVars(flexVars, request, jspPageName + LauncherApplicationUtil.decryptString(""));

    Enumeration paramNames = request.getParameterNames();

    // Each request parameter is added as separator, UTF-8-encoded name, separator, encoded value;
    // getParameter gives only the first value of a repeated parameter.
    while (paramNames.hasMoreElements()) {
      String name = (String)paramNames.nextElement();
      flexVars.append(LauncherApplicationUtil.decryptString(""));
      flexVars.append(encodeFlexVar(name));
      flexVars.append(LauncherApplicationUtil.decryptString(""));
      flexVars.append(encodeFlexVar(request.getParameter(name)));
    }

    // With SAS present, every licensed product key is added wrapped in fixed text; otherwise one
    // fixed entry is added instead.
    if (MGEUtils.isSasPresent()) {
      Iterator it = SASComm.getLicensedProducts().keySet().iterator();
      while (it.hasNext()) {
        String produto = (String)it.next();
        flexVars.append(LauncherApplicationUtil.decryptString(""));
        flexVars.append(LauncherApplicationUtil.decryptString("")).append(produto);
        flexVars.append(LauncherApplicationUtil.decryptString(""));
      }
    } else {
      flexVars.append(LauncherApplicationUtil.decryptString(""));
    }
    // The lowercased user agent decides the mobile flag, which later chooses between removing a
    // child of includeFile and adding applet i18n data.
    String userAgent = request.getHeader(LauncherApplicationUtil.decryptString("")).toLowerCase();
    boolean isVersaoMobile = UserAgentUtils.isMobile(userAgent);

    // tela may be null; it is passed to the property and access lookups, and authorization and
    // marshup data are added only when it is set.
    String tela = request.getParameter(LauncherApplicationUtil.decryptString(""));
    String synchronize = null;
    AuthenticationInfo auth = null;
    JapeSession.SessionHandle hnd = null;
    BigDecimal accountID = null;

    I18nManager i18nManager = I18nManager.getInstance();
    JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    String descricao = null;
    // Everything needing the database runs here, after JapeSession.open and jdbc.openSession, so
    // the finally block can close both on success and on redirect.
    try {
      hnd = JapeSession.open();
      jdbc.openSession();
      MGEFrontFacade mgeFrontFacade = Facade.getMgeFrontFacade();
      DWFCRUDFacade crudFacade = (DWFCRUDFacade)mgeFrontFacade.getDWFCrudFacade();
      // The global ID generator receives a request parameter and writes its output straight into
      // flexVars.
      GlobalIDManager.generateGlobalIDForFlexLauncher(request.getParameter(LauncherApplicationUtil.decryptString("")), flexVars);
      auth = mgeFrontFacade.getAuthenticationInfo();
      // accountID is kept outside the try block because the authorization lookups after the
      // sessions close still need it.
      accountID = auth.getUserID();

      Map propriedadesControle = LauncherApplicationUtil.getPropriedadesControle(crudFacade, tela);

      String jspHeaderPath = new StringBuilder().insert(0, jspPageName).append(LauncherApplicationUtil.decryptString("")).toString();
      String jspHeader = null;
      flexVars.append(LauncherApplicationUtil.decryptString(""))
        .append(accountID);

      flexVars.append(LauncherApplicationUtil.decryptString("")).append(isVersaoMobile);

      flexVars.append(LauncherApplicationUtil.decryptString(""))
        .append(LauncherApplicationUtil.getVersionSufix());

      // The header resource is the page name plus a fixed suffix, interpreted in the user's
      // locale; it is appended after '&' only when it is non-empty.
      jspHeader = loadInterpretedResource(request, jspHeaderPath, auth.getLocale());

      descricao = i18nManager.getDescricao(jdbc, LauncherApplicationUtil.decryptString(""), auth.getLocale(), LauncherApplicationUtil.decryptString(""));

      flexVars.append(LauncherApplicationUtil.decryptString("")).append(descricao);

      if (StringUtils.getEmptyAsNull(jspHeader) != null) {
        flexVars.append('&').append(jspHeader);
      }

      if (RecebimentoComCartaoHelper.isCertificacao()) {
        flexVars.append(LauncherApplicationUtil.decryptString(""));
      }

      // The access check runs after the variables are gathered; a denial throws, so the catch
      // below redirects instead of rendering the page.
      LauncherApplicationUtil.SasValidateInfo sasValidateInfo = LauncherApplicationUtil.verificarAcessoTela(crudFacade, tela, request, auth);

      if (!sasValidateInfo.isAccess) {
        throw new IllegalStateException(LauncherApplicationUtil.decryptString(""));
      }

      // synchronize is one of two fixed values depending on whether the session was validated; it
      // is placed into the markup after the page name.
      synchronize = sasValidateInfo.isValidatedSession ? LauncherApplicationUtil.decryptString("") : LauncherApplicationUtil.decryptString("");
      flexVars.append(LauncherApplicationUtil.decryptString("")).append(LauncherApplicationUtil.isReportarErros(propriedadesControle) ? LauncherApplicationUtil.decryptString("") : LauncherApplicationUtil.decryptString(""));
    }
    catch (Exception e)
    {
      // Every exception in the block above, including denied access, sends a redirect to a fixed
      // address followed by the message, or by a fixed fallback when the message is null. The
      // method returns without writing XML.
      String title = e.getMessage();
      if (e.getMessage() == null) {
        title = LauncherApplicationUtil.decryptString("");
      }

      response.sendRedirect(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(title).toString());

      e.printStackTrace();
      return;
    }
    finally {
      // Closes the JDBC session before the JapeSession, the reverse of the opening order, on both
      // the normal path and the redirect path.
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

    // The markup is built as one string and added as text, so JDOM escapes its '<' and '&'
    // characters when the document is written.
    Element plwSpace = new Element(LauncherApplicationUtil.decryptString(""));
    plwSpace.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    StringBuffer plwSpaceContent = new StringBuffer();
    // theme may be null; the background colour is added here and in the include file only when a
    // default theme exists.
    ThemeRegister.ThemeInfo theme = ThemeRegister.getInstance().getDefaultTheme();

    plwSpaceContent.append(LauncherApplicationUtil.decryptString("")).append(jspPageName)
      .append(LauncherApplicationUtil.decryptString(""));

    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));

    plwSpaceContent
      .append(LauncherApplicationUtil.decryptString(""));

    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent
      .append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString("")).append(jspPageName).append(LauncherApplicationUtil.decryptString(""));

    plwSpaceContent.append(LauncherApplicationUtil.decryptString("")).append(jspPageName).append(LauncherApplicationUtil.decryptString(""));

    if (theme != null) {
      plwSpaceContent.append(LauncherApplicationUtil.decryptString("")).append(theme.getBgcolor())
        .append(LauncherApplicationUtil.decryptString(""));
    }

    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent
      .append(LauncherApplicationUtil.decryptString(""));

    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    try
    {
      // Reads an integer parameter whose key is a fixed prefix plus an extra suffix for IE agents.
      // Values 1 to 5 select a plugin name; 0 adds nothing.
      int plwDefault = MGECoreParameter.getParameterAsInt(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(isIeBrowser(request.getHeader(LauncherApplicationUtil.decryptString(""))) ? LauncherApplicationUtil.decryptString("") : "").toString());

      // a value of 0 means no default plugin is configured
      if (plwDefault != 0) {
        String nomePlw;
        switch (plwDefault) {
        case 1:
          nomePlw = LauncherApplicationUtil.decryptString("");
          break;
        case 2:
          nomePlw = LauncherApplicationUtil.decryptString("");
          break;
        case 3:
          nomePlw = LauncherApplicationUtil.decryptString("");
          break;
        case 4:
          nomePlw = LauncherApplicationUtil.decryptString("");
          break;
        case 5:
          nomePlw = LauncherApplicationUtil.decryptString("");
          break;
        default:
          // Any other value throws here; the catch below only prints it, so no plugin entry is
          // added and the markup continues.
          throw new Exception(LauncherApplicationUtil.decryptString(""));
        }

        plwSpaceContent.append(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(nomePlw).append(LauncherApplicationUtil.decryptString("")).toString());
      }
    }
    catch (Exception e) {
      // The following fragment places the page name, the synchronize value, the servlet context
      // name and the whole flexVars buffer into the markup, in that order.
      e.printStackTrace();
    }plwSpaceContent.append(LauncherApplicationUtil.decryptString(""))
      .append(jspPageName).append(LauncherApplicationUtil.decryptString(""))
      .append(synchronize).append(LauncherApplicationUtil.decryptString(""))
      .append(context).append(LauncherApplicationUtil.decryptString(""))
      .append(flexVars.toString()).append(LauncherApplicationUtil.decryptString(""))
      ;

    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));

    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));
    plwSpaceContent.append(LauncherApplicationUtil.decryptString(""));

    // The finished markup becomes the single text child of plwSpace, which is then placed in plw.
    plwSpace.addContent(plwSpaceContent.toString());
    plw.addContent(plwSpace);

    // Web-connection variables are added only when web connection is enabled.
    if (WebConnUtil.useWebConnection()) {
      plw.addContent(WebConnUtil.buildWebConnVarsElement());
    }

    String versionSufix = LauncherApplicationUtil.getVersionSufix();
    // Six var elements, each a fixed prefix followed by the same version suffix used earlier in
    // flexVars.
    plw.addContent(buildVarElement(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(versionSufix).toString()));
    plw.addContent(buildVarElement(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(versionSufix).toString()));
    plw.addContent(buildVarElement(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(versionSufix).toString()));
    plw.addContent(buildVarElement(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(versionSufix).toString()));
    plw.addContent(buildVarElement(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(versionSufix).toString()));
    plw.addContent(buildVarElement(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(versionSufix).toString()));
    try
    {
      // The print-app var is added only when both web connection and print app are enabled; errors
      // from these checks are logged and skipped.
      if ((WebConnUtil.useWebConnection()) && (WebConnUtil.usePrintApp())) {
        plw.addContent(buildVarElement(LauncherApplicationUtil.decryptString("")));
      }

    }
    catch (Exception e)
    {
      System.out.println(LauncherApplicationUtil.decryptString(""));
      e.printStackTrace();
    }

    // includeFile receives a fixed attribute, then a file attribute made of fixed text plus the
    // theme colour when one is set.
    Element includeFile = new Element(LauncherApplicationUtil.decryptString(""));
    includeFile.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));

    StringBuffer file = new StringBuffer();
    file.append(LauncherApplicationUtil.decryptString(""));
    if (theme != null) {
      file.append(LauncherApplicationUtil.decryptString(""));
      file.append(theme.getBgcolor());
    }
    includeFile.setAttribute(LauncherApplicationUtil.decryptString(""), file.toString());

    // The description block is added only when the i18n lookup returned a value.
    if (descricao != null) {
      includeFile.addContent(buildDescriptionElement(descricao));
    }
    try
    {
      // For a named screen it adds two hidden inputs with serialized authorization configs: one
      // from the three-argument lookup with false, one from the two-argument lookup.
      if (tela != null) {
        ExtensionInfo.ExtensionMarshup marshup = null;

        includeFile.addContent(LauncherApplicationUtil.buildInputHidden(LauncherApplicationUtil.decryptString(""), XMLUtils.getXMLString(MGEAuthorizationManager.getAuthorizationConfig(tela, accountID, false), LauncherApplicationUtil.decryptString(""))));

        includeFile.addContent(LauncherApplicationUtil.buildInputHidden(LauncherApplicationUtil.decryptString(""), XMLUtils.getXMLString(MGEAuthorizationManager.getAuthorizationConfig(tela, accountID), LauncherApplicationUtil.decryptString(""))));

        Element rootMarshup = new Element(LauncherApplicationUtil.decryptString(""));

        // Only marshups whose parameter equals tela are kept; each becomes a CDATA element
        // carrying its URL, and the hidden input is added only if at least one matched.
        Collection marshups = ExtensionInfo.getMarshups(LauncherApplicationUtil.decryptString(""));
        Iterator i = marshups.iterator();
        while (i.hasNext()) {
          marshup = (ExtensionInfo.ExtensionMarshup)i.next();
          if (tela.equals(marshup.getParam(LauncherApplicationUtil.decryptString("")))) {
            Element elMarshup = null;

            elMarshup = XMLUtils.buildCDATAElement(LauncherApplicationUtil.decryptString(""), marshup.getParam(LauncherApplicationUtil.decryptString("")));

            elMarshup.setAttribute(LauncherApplicationUtil.decryptString(""), marshup.getUrl());
            rootMarshup.addContent(elMarshup);
          }
        }
        if (rootMarshup.getChildren().size() > 0)
          includeFile.addContent(LauncherApplicationUtil.buildInputHidden(LauncherApplicationUtil.decryptString(""), XMLUtils.getXMLString(rootMarshup, LauncherApplicationUtil.decryptString(""))));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // Failures here become an IllegalStateException that leaves doPost; unlike the session
      // block, no redirect is sent.
      throw new IllegalStateException(LauncherApplicationUtil.decryptString(""));
    }

    // Both calls combine a page-specific file (page name plus a fixed suffix) with an element;
    // only the second result is kept, for the head search below.
    LauncherApplicationUtil.addIncludeFile(request, new StringBuilder().insert(0, jspPageName).append(LauncherApplicationUtil.decryptString("")).toString(), plw);
    Element fileIncluidoIE = LauncherApplicationUtil.addIncludeFile(request, new StringBuilder().insert(0, jspPageName).append(LauncherApplicationUtil.decryptString("")).toString(), includeFile);

    try
    {
      if ((WebConnUtil.useWebConnection()) && (WebConnUtil.usePrintApp())) {
        Element headChild = null;
        if (fileIncluidoIE != null) {
          // The head element is either the returned element itself or its first direct child with
          // the fixed name; deeper levels are not searched.
          headChild = LauncherApplicationUtil.decryptString("").equalsIgnoreCase(fileIncluidoIE.getName()) ? fileIncluidoIE : null;
          if (headChild == null) {
            Iterator child = fileIncluidoIE.getChildren().iterator();
            while (child.hasNext()) {
              Element child2 = (Element)child.next();
              if (!LauncherApplicationUtil.decryptString("").equalsIgnoreCase(child2.getName()))
                continue;
              headChild = child2;

              break;
            }
          }
        }

        // If no such element exists, a new one is created and attached to includeFile so the
        // applets always have a place to go.
        if (headChild == null) {
          headChild = new Element(LauncherApplicationUtil.decryptString(""));
          includeFile.addContent(headChild);
        }

        LauncherAppletUtil.addAppletsElement(headChild);
      }
    } catch (Exception e) {
      System.out.println(LauncherApplicationUtil.decryptString(""));
      e.printStackTrace();
    }

    // For a page with a registered loader, a new loader instance is made per request, with
    // AvisoInicializacaoTelaLoader's class loader given for the lookup. A non-null notice adds its
    // title and message as CDATA in a hidden input.
    if (avisoLoaderByKey.containsKey(jspPageName)) {
      try {
        String loaderClassName = avisoLoaderByKey.get(jspPageName);
        Class loaderClass = ClasspathUtils.getClassFromContextClassLoader(loaderClassName, AvisoInicializacaoTelaLoader.class.getClassLoader());
        AvisoInicializacaoTelaLoader loader = (AvisoInicializacaoTelaLoader)loaderClass.newInstance();
        AvisoInicializacaoTelaLoader.AvisoInicializacaoTela aviso = loader.loadAviso();

        if (aviso != null) {
          Element avisoElement = new Element(LauncherApplicationUtil.decryptString(""));
          XMLUtils.addCDATAContentElement(avisoElement, LauncherApplicationUtil.decryptString(""), aviso.title);
          XMLUtils.addCDATAContentElement(avisoElement, LauncherApplicationUtil.decryptString(""), aviso.message);
          includeFile.addContent(LauncherApplicationUtil.buildInputHidden(LauncherApplicationUtil.decryptString(""), XMLUtils.elementToString(avisoElement)));
        }

      }
      catch (Exception e)
      {
        // Loader errors are logged with the page name and skipped, so the page still renders
        // without the notice.
        System.out.println(new StringBuilder().insert(0, LauncherApplicationUtil.decryptString("")).append(jspPageName).append(LauncherApplicationUtil.decryptString("")).toString());
        e.printStackTrace();
      }

    }

    // Mobile clients get a fixed child removed from includeFile; other clients get applet i18n
    // data for the user's locale added to includeFile and plw.
    if (isVersaoMobile) {
      includeFile.removeChild(LauncherApplicationUtil.decryptString(""));
    }
    else {
      LauncherApplicationUtil.addAppletI18n(includeFile, plw, auth.getLocale());
    }

    // The root holds plw first and includeFile second, and becomes the document's root element.
    plwDocument.addContent(plw);
    plwDocument.addContent(includeFile);
    doc.addContent(plwDocument);
    XMLOutputter outputter = new XMLOutputter();
    Format format = Format.getPrettyFormat();
    OutputStream ros = response.getOutputStream();

    // The encoding is set on the format and the content type on the response. The XML declaration
    // is omitted, and the stream is flushed, not closed.
    format.setEncoding(LauncherApplicationUtil.decryptString(""));
    format.setOmitDeclaration(true);
    response.setContentType(LauncherApplicationUtil.decryptString(""));
    outputter.setFormat(format);

    outputter.output(doc, ros);
    ros.flush();
  }

  /**
   * Passes null through and URL-encodes anything else as UTF-8; for example "a b&c" becomes
   * "a+b%26c", so values cannot break the '&'-separated variables.
   */
  private String encodeFlexVar(String value) throws IOException {
    if (value == null) {
      return null;
    }
    return URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Nests description, container, panel, stack panel and label elements, each with fixed
   * attributes, and puts content as the label's text. JDOM escapes that text on output.
   */
  private Element buildDescriptionElement(String content) {
    Element descriptionElement = new Element(LauncherApplicationUtil.decryptString(""));
    descriptionElement.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    descriptionElement.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    Element containerElement = new Element(LauncherApplicationUtil.decryptString(""));
    containerElement.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    containerElement.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    descriptionElement.addContent(containerElement);

    Element panel = new Element(LauncherApplicationUtil.decryptString(""));
    containerElement.addContent(panel);

    Element stackPanel = new Element(LauncherApplicationUtil.decryptString(""));
    stackPanel.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    stackPanel.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    stackPanel.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    stackPanel.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    panel.addContent(stackPanel);

    Element labelElement = new Element(LauncherApplicationUtil.decryptString(""));
    labelElement.setAttribute(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
    labelElement.addContent(content);
    stackPanel.addContent(labelElement);

    return descriptionElement;
  }

  /**
   * Registers the single page-to-loader mapping once, when the class loads, before any request can
   * read the map.
   */
  static
  {
    avisoLoaderByKey.put(LauncherApplicationUtil.decryptString(""), LauncherApplicationUtil.decryptString(""));
  }
}
