/*
 * Renders an HTML5 launcher page for a screen whose name is taken from the request URL. doPost
 * reads the request and sets up the JapeSession and JDBC sessions, then runs the dashboard, access
 * and authorization checks. It collects the results in a params map and loads an XML template as a
 * JDOM document. Once the sessions are closed, the builder methods add script elements, include
 * files, applet elements and dynaform configurations to the template's head and body, and the
 * pretty-printed document is written to the response. doGet forwards to doPost, and the class
 * holds no instance state, so every request works on its own map and document.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.GlobalIDManager;
import br.com.meldaria.dwf.controller.util.I18nInterpreter;
import br.com.meldaria.dwf.view.html.render.LauncherAppletUtil;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.i18n.I18nHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.webconn.WebConnUtil;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UserAgentUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

/**
 * Servlet whose only fields are static constants, so concurrent requests share nothing mutable in
 * this class.
 */
public class Html5Launcher extends SnkDefaultServlet {

   private static final String LAUNCHER_PATH = LauncherApplicationUtil.J_2("");
   /**
    * Compiled once in the static initializer below. doPost treats a non-null group 1 in the query
    * string as proof that a count was supplied.
    */
   private static final Pattern queryParamPattern;
   private static final String DEFAULT_PATH = LauncherApplicationUtil.J_2("");

   /**
    * Builds one element whose text joins the global translations JSON for the locale with the
    * personalized bundle for the screen. If either lookup throws, the error is only printed and
    * the element is returned without its attribute or content.
    */
   private Element buildI18nElement(String locale, String tela, ServletContext servletContext) {
      StringBuilder sBuffer = new StringBuilder();
      Element configElem = new Element(LauncherApplicationUtil.J_2(""));

      try {
         String i18nBundle = I18nHelper.getInstance().getTranslationsAsJsonString(locale, LauncherApplicationUtil.J_2(""), true);
         JsonObject i18nCustomBundle = LoadedI18nBundles.getInstance().getPersonalizedBundleAsString(locale, tela, servletContext);
         sBuffer.append(LauncherApplicationUtil.J_2("")).append(i18nBundle).append(LauncherApplicationUtil.J_2(""));
         sBuffer.append(LauncherApplicationUtil.J_2("")).append(i18nCustomBundle.toString()).append(LauncherApplicationUtil.J_2(""));
         // The attribute and content are set only after both bundles load, so a failure in either
         // leaves a bare element rather than a partial one.
         configElem.setAttribute(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
         configElem.addContent(sBuffer.toString());
      } catch (Exception e) {
         e.printStackTrace();
      }

      return configElem;
   }

   /**
    * Finds a resource for fileName, interprets its i18n markers for the locale, and returns it
    * Base64-encoded and then URL-encoded. Returns null when the resource is not found or any step
    * throws.
    */
   private String readInterpretedResource(HttpServletRequest req, String fileName, String locale) {
      InputStream inStream = null;
      String retorno = null;

      try {
         // The module name is the first token of the split. When fileName starts with the
         // separator, that token is empty and the exception below is thrown, which makes the
         // method return null.
         String moduleName = fileName.split(LauncherApplicationUtil.J_2("")) != null && fileName.split(LauncherApplicationUtil.J_2("")).length > 0 ? fileName.split(LauncherApplicationUtil.J_2(""))[0] : null;
         if (StringUtils.isEmpty(moduleName)) {
            throw new MGEModelException(LauncherApplicationUtil.J_2("") + fileName + LauncherApplicationUtil.J_2(""));
         }

         StringBuffer file = new StringBuffer(LauncherApplicationUtil.J_2("")).append(moduleName).append(LauncherApplicationUtil.J_2("")).append(fileName);
         // Looks first under a module-specific directory. Only if nothing is there does it fall
         // back to the plain path.
         inStream = req.getSession().getServletContext().getResourceAsStream(file.toString());
         if (inStream == null) {
            file = new StringBuffer(LauncherApplicationUtil.J_2("")).append(fileName);
            inStream = req.getSession().getServletContext().getResourceAsStream(file.toString());
         }

         if (inStream != null) {
            I18nInterpreter i18nInterpreter = new I18nInterpreter();
            i18nInterpreter.readStream(inStream);
            // The interpreted text is encoded twice so it can be stored in params as one opaque
            // value.
            retorno = URLEncoder.encode(Base64Impl.encode(i18nInterpreter.getInterpretado(locale).getBytes(LauncherApplicationUtil.J_2(""))).toString(), LauncherApplicationUtil.J_2(""));
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Closing happens in finally, so the stream is released on the error path too. A failure
         // while closing is ignored so that it cannot replace the result.
         if (inStream != null) {
            try {
               inStream.close();
            } catch (Exception closeException) {
            }
         }

      }

      return retorno;
   }

   /**
    * Standalone pages use a different template and have their locale forced to a default unless it
    * is one of two accepted values. The template is read from the classpath, its placeholders are
    * replaced, and the text is parsed into the Document that doPost fills.
    */
   private Document loadTemplateDocument(String html5Name, String locale, boolean standalone, ServletContext servletContext) {
      String templateFile = LauncherApplicationUtil.J_2("");
      if (standalone) {
         templateFile = LauncherApplicationUtil.J_2("");
         if (!LauncherApplicationUtil.J_2("").equals(locale) && !LauncherApplicationUtil.J_2("").equals(locale)) {
            locale = LauncherApplicationUtil.J_2("");
         }
      }

      try {
         // A missing template gives a null stream. The InputStreamReader constructor then throws a
         // NullPointerException, which the catch below turns into an IllegalStateException naming
         // the template.
         InputStream inStream = this.getClass().getResourceAsStream(templateFile);
         StringBuffer htmlString = new StringBuffer();
         BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, LauncherApplicationUtil.J_2("")));

         // The loop body is empty and lines are appended in the update clause. Line breaks are
         // dropped, so the template text is joined into one line before parsing.
         for (String line = null; (line = reader.readLine()) != null; htmlString.append(line)) {
         }

         StringUtils.replaceString(LauncherApplicationUtil.J_2(""), html5Name, htmlString, true);
         StringUtils.replaceString(LauncherApplicationUtil.J_2(""), locale, htmlString, true);
         if (standalone) {
            // Only standalone templates receive the profile flag, the profile id and the library
            // include string. Non-standalone templates get just the screen name and locale
            // substitutions.
            String jivaw = ApplicationProfileManager.getInstance().isJivaW() ? LauncherApplicationUtil.J_2("") : LauncherApplicationUtil.J_2("");
            StringUtils.replaceString(LauncherApplicationUtil.J_2(""), jivaw, htmlString, true);
            StringUtils.replaceString(LauncherApplicationUtil.J_2(""), ApplicationProfileManager.getInstance().getProfileId(), htmlString, true);
            String libInclude = StringUtils.getNullAsEmpty(LauncherApplicationUtil.getLibIncludeString(servletContext, html5Name, standalone));
            StringUtils.replaceString(LauncherApplicationUtil.J_2(""), libInclude, htmlString, false);
         }

         return XMLUtils.buildDocumentFromString(htmlString.toString());
      } catch (Exception e) {
         // Every failure, whether reading, substituting or parsing, surfaces as an unchecked
         // exception that keeps the original cause. doPost's catch block turns it into a redirect.
         IllegalStateException ex = new IllegalStateException(LauncherApplicationUtil.J_2("") + templateFile);
         ex.initCause(e);
         throw ex;
      }
   }

   /**
    * Starts from a copy of the default parameter names, so the added lines never change the shared
    * defaults. It appends each trimmed line of the screen's resource, found with the same two-path
    * lookup as readInterpretedResource. Returns null on any error or when the processor yields
    * null, and the caller then adds nothing.
    */
   private Element buildFlexVarsElement(HttpServletRequest req, String fileName) {
      try {
         Collection<String> paramsCol = new ArrayList(MGEParamToFlexVarsProcessor.getDefaultParams());
         String moduleName = fileName.split(LauncherApplicationUtil.J_2("")) != null && fileName.split(LauncherApplicationUtil.J_2("")).length > 0 ? fileName.split(LauncherApplicationUtil.J_2(""))[0] : null;
         if (StringUtils.isEmpty(moduleName)) {
            throw new MGEModelException(LauncherApplicationUtil.J_2("") + fileName + LauncherApplicationUtil.J_2(""));
         }

         StringBuffer file = new StringBuffer(LauncherApplicationUtil.J_2("")).append(moduleName).append(LauncherApplicationUtil.J_2("")).append(fileName);
         InputStream inStream = req.getSession().getServletContext().getResourceAsStream(file.toString());
         if (inStream == null) {
            file = new StringBuffer(LauncherApplicationUtil.J_2("")).append(fileName);
            inStream = req.getSession().getServletContext().getResourceAsStream(file.toString());
         }

         BufferedReader reader;
         if (inStream != null) {
            // This reader uses the platform default charset. Each trimmed line is added, so blank
            // lines become empty strings in the collection.
            reader = new BufferedReader(new InputStreamReader(inStream));

            String line;
            while ((line = reader.readLine()) != null) {
               paramsCol.add(line.trim());
            }
         }

         if (!paramsCol.isEmpty()) {
            MGEParamToFlexVarsProcessor processor = new MGEParamToFlexVarsProcessor();
            String vars = processor.process(paramsCol);
            if (vars != null) {
               Element varsElement = new Element(LauncherApplicationUtil.J_2(""));
               varsElement.setAttribute(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
               StringBuffer script = new StringBuffer();
               script.append(LauncherApplicationUtil.J_2(""));
               script.append(LauncherApplicationUtil.J_2(""));
               script.append(LauncherApplicationUtil.J_2(""));
               script.append(vars);
               script.append(LauncherApplicationUtil.J_2(""));
               varsElement.addContent(script.toString());
               return varsElement;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   private static String escapeScriptString(String value) {
      if (value == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
            sb.append(String.format("\\u%04x", (int) c));
         } else {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Joins every map entry into one script text, each as a prefix, the key, a separator, the value
    * and a suffix. The order follows HashMap iteration, which is unspecified. Values are not
    * escaped here, so callers must escape untrusted ones first.
    */
   private Element buildParamsElement(Map<String, String> params) {
      Element paramsElem = new Element(LauncherApplicationUtil.J_2(""));
      paramsElem.setAttribute(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
      StringBuffer sBuffer = new StringBuffer();

      Map.Entry entry;
      // The append sits in the update clause, so it runs after the body has assigned entry. A null
      // value is appended as the text "null".
      for(Iterator iterator = params.entrySet().iterator(); iterator.hasNext(); sBuffer.append(LauncherApplicationUtil.J_2("")).append((String)entry.getKey()).append(LauncherApplicationUtil.J_2("")).append((String)entry.getValue()).append(LauncherApplicationUtil.J_2(""))) {
         entry = (Map.Entry)iterator.next();
      }

      paramsElem.addContent(sBuffer.toString());
      return paramsElem;
   }

   /**
    * GET and POST are handled identically.
    */
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      this.doPost(req, resp);
   }

   /**
    * Every exit before rendering is a redirect followed by return. Rendering starts only after the
    * try block completes, and at that point doc and authInfo are assigned.
    */
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      resp.setHeader(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
      resp.setHeader(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
      resp.setDateHeader(LauncherApplicationUtil.J_2(""), 0L);
      StringBuffer urlBuf = req.getRequestURL();
      // posIni is moved one past the first marker so the marker itself is excluded. If the end
      // marker is absent, lastIndexOf gives -1 and substring throws.
      int posIni = urlBuf.lastIndexOf(LauncherApplicationUtil.J_2(""));
      ++posIni;
      int posFin = urlBuf.lastIndexOf(LauncherApplicationUtil.J_2(""));
      String html5Name = urlBuf.substring(posIni, posFin);
      String resourceID = StringUtils.getEmptyAsNull(req.getParameter(LauncherApplicationUtil.J_2("")));
      String pCampoSerializado = StringUtils.getEmptyAsNull(req.getParameter(LauncherApplicationUtil.J_2("")));
      // For one screen in the JivaW profile, the request is redirected unless the query string
      // carries the captured group or the dashboard count has already run.
      if (ApplicationProfileManager.getInstance().isJivaW() && LauncherApplicationUtil.J_2("").equals(html5Name)) {
         boolean qtdAtualizada = false;
         Matcher m = queryParamPattern.matcher(StringUtils.getNullAsEmpty(req.getQueryString()));
         if (m.find()) {
            String idGraficoMatch = m.group(1);
            if (idGraficoMatch != null) {
               qtdAtualizada = true;
            }
         }

         if (!qtdAtualizada && !DashboardUtil.getInstance().executouContagem()) {
            resp.sendRedirect(LauncherApplicationUtil.J_2(""));
            return;
         }
      }

      // Standalone mode depends only on whether the request URL contains a marker.
      boolean standalone = urlBuf.indexOf(LauncherApplicationUtil.J_2("")) > -1;
      ServletContext servletContext = req.getSession().getServletContext();
      Document doc = null;
      Map<String, String> params = new HashMap();
      params.put(LauncherApplicationUtil.J_2(""), ApplicationProfileManager.getInstance().getProfileId());
      String prodSelected = "";
      if (MGEUtils.isSasPresent()) {
         for(Iterator iterator = SASComm.getLicensedProducts().keySet().iterator(); iterator.hasNext(); ) {
            String strProd = (String)iterator.next();
            params.put(LauncherApplicationUtil.J_2("") + strProd, LauncherApplicationUtil.J_2(""));
            // prodSelected starts as the same literal it is compared with, and every later value
            // comes from a runtime concatenation. So the separator is added before every product
            // except the first.
            if (prodSelected != "") {
               prodSelected = prodSelected + LauncherApplicationUtil.J_2("");
            }

            prodSelected = prodSelected + LauncherApplicationUtil.J_2("") + strProd + LauncherApplicationUtil.J_2("");
         }
      } else {
         params.put(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
         if (prodSelected != "") {
            prodSelected = prodSelected + LauncherApplicationUtil.J_2("");
         }

         prodSelected = prodSelected + LauncherApplicationUtil.J_2("");
      }

      params.put(LauncherApplicationUtil.J_2(""), prodSelected);
      // The user-agent header is lowercased before the mobile check. The result decides near the
      // end between removing a body child and adding applet i18n.
      boolean isMobile = UserAgentUtils.isMobile(req.getHeader(LauncherApplicationUtil.J_2("")).toLowerCase());
      if (resourceID != null) {
         MGEUtils.tratarControleBloqueado(resourceID, resp, req.getRequestURL());
         // The identifier comes from the request, so it is escaped before it reaches the generated
         // script.
         params.put(LauncherApplicationUtil.J_2(""), escapeScriptString(resourceID));
      }

      String globalId;
      if ((globalId = StringUtils.getEmptyAsNull(req.getParameter(LauncherApplicationUtil.J_2("")))) != null) {
         params.put(LauncherApplicationUtil.J_2(""), escapeScriptString(globalId));
      }

      JapeSession.SessionHandle hnd = null;
      Object element = null;
      I18nManager i18n = I18nManager.getInstance();
      AuthenticationInfo authInfo;
      BigDecimal userID;
      JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      try {
         // Both sessions are opened here and closed in finally in the reverse order. This includes
         // the early return after a failed access check.
         hnd = JapeSession.open();
         jdbc.openSession();
         MGEFrontFacade MgeFront = Facade.getMgeFrontFacade();
         DWFCRUDFacade dwfFacade = (DWFCRUDFacade) MgeFront.getDWFCrudFacade();
         GlobalIDManager.generateGlobalIDForHtml5Launcher(globalId, params);
         authInfo = MgeFront.getAuthenticationInfo();
         userID = authInfo.getUserID();
         Map<String, Object> attrControlado = LauncherApplicationUtil.getPropriedadesControle(dwfFacade, resourceID);
         // The template is loaded before the access check. Its parse errors are therefore reported
         // through the catch redirect, even for users who would be denied.
         doc = this.loadTemplateDocument(html5Name, authInfo.getLocale(), standalone, servletContext);
         if (!LauncherApplicationUtil.hasAccess(html5Name, resourceID, userID, attrControlado)) {
            resp.sendRedirect(LauncherApplicationUtil.J_2(""));
            return;
         }

         params.put(LauncherApplicationUtil.J_2(""), userID.toString());
         LauncherApplicationUtil.SasValidateInfo accessInfo = LauncherApplicationUtil.verificarAcessoTela(dwfFacade, resourceID, req, authInfo);
         if (!accessInfo.isAccess) {
            // Thrown inside the try so the catch below redirects with this message instead of
            // rendering.
            throw new IllegalStateException(LauncherApplicationUtil.J_2(""));
         }

         if (accessInfo.isValidatedSession) {
            params.put(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
         } else {
            params.put(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.J_2(""));
         }

         params.put(LauncherApplicationUtil.J_2(""), LauncherApplicationUtil.isReportarErros(attrControlado) ? LauncherApplicationUtil.J_2("") : LauncherApplicationUtil.J_2(""));
         // readInterpretedResource returns null when the resource is missing, and that null is
         // later written as the text "null" by buildParamsElement.
         params.put(LauncherApplicationUtil.J_2(""), this.readInterpretedResource(req, html5Name + LauncherApplicationUtil.J_2(""), authInfo.getLocale()));
         params.put(LauncherApplicationUtil.J_2(""), i18n.getDescricao(jdbc, LauncherApplicationUtil.J_2(""), authInfo.getLocale(), LauncherApplicationUtil.J_2("")));
         StringBuffer gruposAutorizados = new StringBuffer();
         MGEAuthorizationManager.MGEResourceAuthorization resourceAuth;
         if (resourceID != null) {
            resourceAuth = MgeFront.getMGEResourceAuthorization(resourceID);
            // A supervisor gets a single marker in place of the group list.
            if (resourceAuth.isSup) {
               gruposAutorizados.append(LauncherApplicationUtil.J_2(""));
            } else {
               Iterator iterator;
               String siglaGrupo;
               // For embedded pages other than one named screen, only the granted group codes are
               // listed. Otherwise every group is listed with an explicit true or false.
               if (!standalone && !LauncherApplicationUtil.J_2("").equals(html5Name)) {
                  List siglasAutorizadas = resourceAuth.getSiglasHasAuthorization();
                  iterator = siglasAutorizadas.iterator();

                  while(iterator.hasNext()) {
                     siglaGrupo = (String)iterator.next();
                     gruposAutorizados.append(gruposAutorizados.length() > 0 ? LauncherApplicationUtil.J_2("") : "");
                     gruposAutorizados.append(siglaGrupo);
                  }
               } else {
                  iterator = resourceAuth.getAuthorizationGroups().iterator();

                  while(iterator.hasNext()) {
                     siglaGrupo = (String)iterator.next();
                     gruposAutorizados.append(gruposAutorizados.length() > 0 ? LauncherApplicationUtil.J_2("") : "");
                     boolean tipoAutorizacao;
                     // For one resource, the grid-configuration group is decided from the
                     // serialized field parameter rather than from the resource authorization.
                     // This applies only when that parameter is present.
                     if (LauncherApplicationUtil.J_2("").equals(resourceID) && MGEAuthorizationManager.SIGLA_CONFIGURAR_GRID.equals(siglaGrupo) && pCampoSerializado != null) {
                        tipoAutorizacao = LauncherApplicationUtil.allowGridConfig(pCampoSerializado, MgeFront);
                     } else {
                        tipoAutorizacao = resourceAuth.hasAuthorization(siglaGrupo);
                     }

                     gruposAutorizados.append(siglaGrupo).append(LauncherApplicationUtil.J_2("")).append(String.valueOf(tipoAutorizacao));
                  }
               }
            }

            // getBytes uses the platform default charset before Base64 encoding, and the result is
            // trimmed and stripped of one substring.
            params.put(LauncherApplicationUtil.J_2(""), Base64Impl.encode(gruposAutorizados.toString().getBytes()).trim().replace(LauncherApplicationUtil.J_2(""), ""));
         } else {
            params.put(LauncherApplicationUtil.J_2(""), "");
         }

         // Both authorization parameters are empty strings when no resource id was given.
         params.put(LauncherApplicationUtil.J_2(""), resourceID != null ? MGEAuthorization.encodeAuthorizationGroups(gruposAutorizados.toString()).replace(LauncherApplicationUtil.J_2(""), "") : "");
      } catch (Exception e) {
         String msg = e.getMessage();
         // A null message is replaced by a default so the redirect target never carries "null".
         if (e.getMessage() == null) {
            msg = LauncherApplicationUtil.J_2("");
         }

         resp.sendRedirect(LauncherApplicationUtil.J_2("") + msg);
         e.printStackTrace();
         return;
      } finally {
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
      }

      // The template's head and body are looked up once by name, and all the content added below
      // goes into these two elements.
      Element rootElem = doc.getRootElement();
      Element headElem = rootElem.getChild(LauncherApplicationUtil.J_2(""));
      Element bodyElem = rootElem.getChild(LauncherApplicationUtil.J_2(""));
      if (WebConnUtil.useWebConnection()) {
         headElem.addContent(WebConnUtil.buildWebConnVarsElement());
      }

      // indexOf checks for containment in a list string, so a screen name that is a substring of a
      // listed name also matches.
      if (standalone || LauncherApplicationUtil.J_2("").indexOf(html5Name) > -1) {
         headElem.addContent(this.buildI18nElement(authInfo.getLocale(), html5Name, servletContext));
      }

      if (!params.isEmpty()) {
         // Inserts at content index 4 of head, which must already hold at least four content
         // nodes, text included, or JDOM rejects the index. The flex-vars element is inserted at
         // the same index afterwards, so it ends up before the params element.
         headElem.addContent(4, this.buildParamsElement(params));
      }

      Element flexVarsElem = this.buildFlexVarsElement(req, html5Name + LauncherApplicationUtil.J_2(""));
      if (flexVarsElem != null) {
         headElem.addContent(4, flexVarsElem);
      }

      LauncherApplicationUtil.addIncludeFile(req, html5Name + LauncherApplicationUtil.J_2(""), headElem, true, standalone);
      // The element returned for the body include is where the applet container is searched for.
      Element appletElem = LauncherApplicationUtil.addIncludeFile(req, html5Name + LauncherApplicationUtil.J_2(""), bodyElem, true, standalone);

      try {
         if (WebConnUtil.useWebConnection() && WebConnUtil.usePrintApp()) {
            Element stagiloadElem = null;
            if (appletElem != null) {
               // The container is either the returned element itself or its first direct child
               // with the matching name. Deeper descendants are not searched.
               if (LauncherApplicationUtil.J_2("").equalsIgnoreCase(appletElem.getName())) {
                  stagiloadElem = appletElem;
               } else {
                  Iterator childIterator = appletElem.getChildren().iterator();

                  while(childIterator.hasNext()) {
                     Element auxElem = (Element)childIterator.next();
                     if (LauncherApplicationUtil.J_2("").equalsIgnoreCase(auxElem.getName())) {
                        stagiloadElem = auxElem;
                        break;
                     }
                  }
               }
            }

            // When no container exists, an empty one is appended to the end of body.
            if (stagiloadElem == null) {
               stagiloadElem = new Element(LauncherApplicationUtil.J_2(""));
               bodyElem.addContent(stagiloadElem);
            }

            LauncherAppletUtil.addAppletsElement(stagiloadElem);
         }
      } catch (Exception e) {
         System.out.println(LauncherApplicationUtil.J_2(""));
         e.printStackTrace();
      }

      boolean isLoginOuDashboard;
      // Dynaform configurations are added only for two named standalone screens.
      if (standalone && (LauncherApplicationUtil.J_2("").equals(html5Name) || LauncherApplicationUtil.J_2("").equals(html5Name))) {
         // true when no authentication is bound to the current thread yet
         isLoginOuDashboard = AuthenticationInfo.getCurrentOrNull() == null;

         try {
            // authInfo is bound only if no authentication was already current. The finally block
            // unregisters it under the same condition, so an existing binding is left in place.
            if (isLoginOuDashboard) {
               authInfo.makeCurrent();
            }

            Iterator configIterator = DynaformInitializeHelper.getInitializationConfigs(userID, resourceID, req.getParameter(LauncherApplicationUtil.J_2(""))).iterator();

            while(configIterator.hasNext()) {
               DynaformInitializeHelper.DynaformConfig dynaformConfig = (DynaformInitializeHelper.DynaformConfig)configIterator.next();
               LauncherApplicationUtil.addConfigurationAsJson(dynaformConfig.getKey(), dynaformConfig.getConfig(), bodyElem);
            }
         } finally {
            if (isLoginOuDashboard) {
               AuthenticationInfo.unregistry();
            }

         }
      }

      if (isMobile) {
         // Mobile clients lose the named body child, and desktop clients instead get applet
         // translations.
         bodyElem.removeChild(LauncherApplicationUtil.J_2(""));
      } else {
         LauncherApplicationUtil.addAppletI18n(bodyElem, headElem, authInfo.getLocale());
      }

      resp.setContentType(LauncherApplicationUtil.J_2(""));
      // This text is written raw before the XML because the outputter omits the declaration.
      resp.getWriter().append(LauncherApplicationUtil.J_2(""));
      XMLOutputter out = new XMLOutputter();
      Format prettyFormat = Format.getPrettyFormat();
      // Expanding empty elements keeps script and other empty elements from being written as
      // self-closing tags.
      prettyFormat.setExpandEmptyElements(true);
      prettyFormat.setEncoding(LauncherApplicationUtil.J_2(""));
      prettyFormat.setOmitDeclaration(true);
      out.setFormat(prettyFormat);
      resp.getWriter().append(out.outputString(doc));
      resp.getWriter().flush();
   }

   static {
      // Initializes the pattern that doPost uses for the dashboard count check.
      queryParamPattern = Pattern.compile(LauncherApplicationUtil.J_2(""));
   }
}
