/*
 * Builds and writes the HTML page that hosts one Flash screen, named by the last path segment of
 * the request URL. doPost first assembles a query-style flash-var buffer from screen parameter
 * files, request parameters, licence flags and session data, all inside an opened JapeSession and
 * JDBC session. It then builds a JDOM HEAD with the SWF loader script and script includes, and a
 * BODY with a loading placeholder, hidden inputs for authorizations, filter panels and startup
 * notices, plus optional include and applet content. buildI18nFlashVar and processMGEParams read
 * per-screen resources under /flex/launcher/ and feed the buffer. The page is written as
 * pretty-printed ISO-8859-1 without an XML declaration.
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
import br.com.meldaria.util.FlexToHtml5Util;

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

public class FlexLauncher extends SnkDefaultServlet
{
	/**
	 * Maps a flexId to the class name of the AvisoInicializacaoTelaLoader that doPost instantiates
	 * for that screen; only the RecalculoCustos screen is registered here.
	 */
	private static Map<String, String> avisosInicializacao = new HashMap<String, String>();
	
	static
	{
		avisosInicializacao.put("RecalculoCustos", "br.com.meldaria.modelcore.aviso.tela.AvisoCustoMGE");
	}
	
	/**
	 * Returns the same map instance, so entries a caller adds or removes change which screens
	 * doPost checks for startup notices.
	 */
	public static Map<String, String> getAvisosInicializacao()
	{
		return avisosInicializacao;
	}

	/**
	 * GET and POST share one code path, so parameters are handled the same whichever method the
	 * browser uses.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		this.doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		StringBuffer requestUrl = request.getRequestURL();
		// Takes the text between the last slash and the last dot, so a URL ending in
		// /mge/Tela.flex gives flexId "Tela", which then names the SWF, the resource files and the
		// access-checked resource.
		String flexId = requestUrl.substring(requestUrl.lastIndexOf("/") + 1, requestUrl.lastIndexOf("."));

		//Garantindo que o arquivo nao seja cacheado
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		
		// Unless the User-Agent contains the Electron marker, the page redirects once
		// FlexToHtml5Util.isMaxDateFlex reports true, and it returns before any session is opened.
		if (StringUtils.getNullAsEmpty(request.getHeader("User-Agent")).indexOf("Electron") == -1 && FlexToHtml5Util.isMaxDateFlex())
		{
			response.sendRedirect("/mge/AvisoBloqueioFlex.html");
			return;
		}
		
		//Criar estrutura incial
		Document doc   = new Document();
 	    Element htmlElem = new Element("HTML");
		Element headElem = new Element("HEAD");
		String context = this.getServletContext().getServletContextName();
				
		StringBuffer bufParams = new StringBuffer();

		String resourceID = request.getParameter("resourceID");
		// Only a non-empty resourceID is passed to the blocked-control handling; a missing or
		// empty one skips it.
		if (StringUtils.getEmptyAsNull(resourceID)!=null)
		{
			MGEUtils.tratarControleBloqueado(resourceID, response, request.getRequestURL());
		}
		
		// Runs first, so any mgeParameters entry comes before the request parameters in the final
		// FlashVars string.
		processMGEParams(bufParams, request, flexId + ".parameters");
        
		// Parametros passados via URL e pela tela Pai Sistema
        Enumeration ite = request.getParameterNames();
        while(ite.hasMoreElements())
        {
            String parameterName = (String)ite.nextElement();
            bufParams.append("&");
            // URLEncoder turns spaces into "+", and the replace makes them %20. For example, "a b"
            // becomes "a%20b". escapeJsString then guards the double-quoted FlashVars literal the
            // value ends up in.
            bufParams.append(escapeJsString(URLEncoder.encode(parameterName, "UTF-8").replace("+", "%20"))); 
            bufParams.append("="); 
            bufParams.append(escapeJsString(URLEncoder.encode(request.getParameter(parameterName), "UTF-8").replace("+", "%20"))); 
        }
        // With SAS present, each licensed product key k adds "&opck=1". Without it, only the fixed
        // opc0009 flag is sent.
        if(MGEUtils.isSasPresent())
        {
            for(String key : SASComm.getLicensedProducts().keySet())
            {
                bufParams.append("&");            	
                bufParams.append("opc").append(key); 
                bufParams.append("=1");
            }
        }else
        {
        	bufParams.append("&opc0009=1");
        }
       
	    // The User-Agent is lowercased before the check; later, a mobile result strips the applets
	    // element and skips applet i18n.
	    boolean isMobile = UserAgentUtils.isMobile(StringUtils.getNullAsEmpty(request.getHeader("User-Agent")).toLowerCase());

        // Obtendo o ResourceID
        String resourceId = request.getParameter("resourceID");
		String validateSasSession = null;
		AuthenticationInfo authInfo = null; 
		JapeSession.SessionHandle hnd = null;
		BigDecimal userID = null;
		I18nManager i18n = I18nManager.getInstance();
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		String labelCarregando = null;
		
		try
		{
			// The JapeSession and JDBC session stay open only for this block; the finally below
			// closes both even when the catch returns early.
			hnd = JapeSession.open();
			jdbc.openSession();
			// Recuperar MGEFrontFacade
	        MGEFrontFacade frontFacade = Facade.getMgeFrontFacade();
	        DWFCRUDFacade crud = (DWFCRUDFacade)frontFacade.getDWFCrudFacade();
	        
            // Receives the flash-var buffer itself together with the mgeSession request parameter.
            GlobalIDManager.generateGlobalIDForFlexLauncher(request.getParameter("mgeSession"), bufParams);
			// Obter AuthenticationInfo
            authInfo = frontFacade.getAuthenticationInfo();
            authInfo.makeCurrent();
            userID = authInfo.getUserID();
            // propsControle is read here but used only at the end of the block, to decide the "re"
            // flag.
            Map<String, String> propsControle = LauncherApplicationUtil.getPropriedadesControle(crud, resourceId);
            
            // Obtendo o entityName
    		String entityName = request.getParameter("entityName");

    		// Obtendo o nome da tela
    		String resource = flexId + ".flex";
    		String parameterCtrl = null;
    		boolean permissionAccess = true;
    		// Maps the screen to the resource name and extra control value used by the access
    		// check. DynaformLauncher is checked as ${dynaform:<entityName>}, ReportLauncher by
    		// nuRfe, MgeReport by getTipoRel, and any other screen by its own .flex name alone.
    		if(resource.equals("DynaformLauncher.flex"))
    		{
    			resource = "${dynaform:" + entityName + "}";
    		}else if(resource.equals("ReportLauncher.flex"))
    		{
    			parameterCtrl = request.getParameter("nuRfe");
    		}else if(resource.equals("MgeReport.flex"))
    		{
    			parameterCtrl = request.getParameter("getTipoRel");
    		}else if(resource.equals("DashboardViewer.flex"))
    		{
    			// For example, DashboardViewer.flex?nuGdg=3 skips the access check entirely, while
    			// ?nuDsb=7 checks with "7" as the control value. nuGdg wins when both are present.
    			if(request.getParameter("nuGdg")!=null)
    			{
    				//Não tem controle de acesso por grupo de gráficos.
    				permissionAccess = false;
    			}else if(request.getParameter("nuDsb")!=null)
    			{
    				parameterCtrl = request.getParameter("nuDsb");
    			}
    		}
    		if(permissionAccess)LauncherApplicationUtil.checkAccessPage(resource,resourceID, parameterCtrl, entityName);

            // These are appended after the access check, so a denied screen never reaches them;
            // the catch sends the error page instead.
            bufParams.append("&userID=").append(userID);
            bufParams.append("&isMobile=").append(isMobile);
            bufParams.append("&versionSufix=").append(LauncherApplicationUtil.getVersionSufix());
            
            // Adicionar arquivos I18N
            String i18nVars = buildI18nFlashVar(request, flexId + ".i18n", authInfo.getLocale());
            // Label de carregamento
            labelCarregando = i18n.getDescricao(jdbc, "labelCarregando", authInfo.getLocale(), "Carregando...");
            bufParams.append("&labelCarregando=").append(labelCarregando);
           
            if ( StringUtils.getEmptyAsNull( i18nVars ) != null )
                bufParams.append('&').append(i18nVars);
            
            if( RecebimentoComCartaoHelper.isCertificacao() )
            	bufParams.append( "&modoCertifTef=true" );
            
	        // Access denied by the licence check aborts with an error page. Otherwise vss becomes
	        // "1" for a validated session and "2" for any other.
	        LauncherApplicationUtil.SasValidateInfo sasValidateInfo = LauncherApplicationUtil.verificarAcessoTela( crud, resourceId ,request,authInfo );
	        if (!sasValidateInfo.isAccess)
	        	throw new IllegalStateException( "Acesso negado pelo servidor de licen\u00e7as." );
	        if( sasValidateInfo.isValidatedSession ) {
				validateSasSession = "1";
			} else {
				validateSasSession = "2";
			}

            // The "re" flash var is "1" or "0" depending on whether propsControle enables error
            // reporting.
            bufParams.append("&re=").append(LauncherApplicationUtil.isReportarErros(propsControle) ? "1" : "0");
		}
		catch (Exception e)
		{
            // Any failure above, including a null authInfo or a denied access check, is reported
            // as an HTML error page built from the exception message ("Erro interno." when it has
            // none). The method then returns, so authInfo is non-null on every path past this
            // block.
            String erro = e.getMessage();
		    if ( e.getMessage() == null )
                erro = "Erro interno.";
            e.printStackTrace();
			response.setContentType( "text/html" );
			OutputStream out = response.getOutputStream();
			out.write( LauncherApplicationUtil.buildHtmlErrorSAS( erro ).getBytes() );
			out.flush();
			return;
		}
		finally
		{
		    JdbcWrapper.closeSession( jdbc );
		    JapeSession.close(hnd);
		}

        // Scripts utilizados
        Element scriptElem = new Element("SCRIPT");
        scriptElem.setAttribute("type", "text/javascript");

        StringBuffer script = new StringBuffer();
        
        // The default theme may be null; both the SWF bgcolor and the body background are then
        // omitted.
        ThemeRegister.ThemeInfo usedTheme = ThemeRegister.getInstance().getDefaultTheme();
        

        // flexId goes into a single-quoted JavaScript string, so single quotes are escaped after
        // the double-quote-oriented escaping.
        script.append(" flexId = '").append(escapeJsString(flexId).replace("'", "\\'")).append("'\n");

        script.append("function carregarSWF(){\n");
        script.append(" \taddHistoryChangeListener(); \t\t\t\t\t\n");
        script.append("\t\ttry { \t\t\t\t\t\t      \t\t\t\t\n");
        script.append("\t\t\tparent.document.body.tabIndex=0;\t\t\t\n");
        script.append("\t\t\tparent.document.body.focus(); \t\t\t\t\n");
        script.append("\t\t} catch(e) {\t   \t\t\t\t  \t\t\t\t\n");
        script.append("\t\t\tconsole.log('Erro ao focar aplica\u00e7\u00e3o', e);  \n");
        script.append("\t\t}   \t\t\t\t  \t\t\t\t\t\t    \n");
        script.append("\t\t\t\t\t\t                  \t\t\t\t\n");
        // The object literal passed to SANSWFObject.createSWF is emitted one property per line.
        // The SWF path and id both derive from flexId, for example flex/Tela.swf with id Tela.
        script.append("\t\tSANSWFObject.createSWF( {\n");
        script.append("\t\t\t\tmovie: \"flex/").append(flexId).append(".swf\",\n");
        script.append("\t\t\t\tid: \"").append(flexId).append("\",\n");
        if(usedTheme != null) {
            script.append("\t\t\t\tbgcolor: \"").append(usedTheme.getBgcolor()).append("\",\n");
        }
        script.append("\t\t\t\twidth: \"100%\",\n");
        script.append("\t\t\t\theight: \"100%\",\n");
        script.append("\t\t\t\tallowScriptAccess: \"always\",\n");
        script.append("\t\t\t\tallowFullScreen: \"true\",\n");

        try
        {
            // The parameter name gets a ".linux" suffix when the User-Agent mentions linux, so
            // Linux clients can use a different wmode.
            int valor = MGECoreParameter.getParameterAsInt("mge.flash.wmode" + (isLinux(request.getHeader("User-Agent")) ? ".linux" : ""));

            // 0 means no wmode property is written. For example, a value of 2 writes wmode
            // "transparent", while a value of 9 throws and is only logged, so the page still
            // renders without wmode.
            if(valor!=0)
            {
                String strValue = null;
                switch(valor){
                    case 1:  strValue = "window";      break;
                    case 2:  strValue = "transparent"; break;
                    case 3:  strValue = "opaque";      break;
                    case 4:  strValue = "direct";      break;
                    case 5:  strValue = "gpu";         break;
                    default: throw new Exception("N\u00e3o foi poss\u00edvel encontrar o valor v\u00e1lido para o par\u00e2metro wmode");
                }
                script.append("                wmode: \"").append(strValue).append("\",\n");
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // FlashVars starts with FlexId, vss and the service broker path built from the servlet
        // context name. It then appends bufParams, whose entries each begin with "&". The vss
        // value is still null here only if the try block left early, which returns first.
        script.append("\t\t\t\tFlashVars: \"FlexId=").append(flexId).append("&vss=").append(validateSasSession).append("&URIServiceBroker=/").append(context).append("/service.sbr").append(bufParams.toString()).append("\"\n");
        script.append("\t\t\t},\n");
        // The SWF is created inside the element with id content, which is the placeholder DIV
        // built by buildContainer.
        script.append("\t\t\tdocument.getElementById('content')\n");
        script.append("\t\t);\n");
        // Once the SWF element exists, focusing it calls its onEnterApp hook if one is exposed.
        script.append(" if (getAppSWFElement()) {");
        script.append("     getAppSWFElement().addEventListener('focus', function(){");
        script.append("        if (getAppSWFElement().onEnterApp) {                 ");
        script.append("            getAppSWFElement().onEnterApp();                 ");
        script.append("        }                                                    ");
        script.append("    });\t                                                    ");
        script.append(" }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
        script.append("}\n");

        scriptElem.addContent(script.toString());

        
        
        // Adicionando scripts de função 
        headElem.addContent(scriptElem);
        // Web-connection variables are added to HEAD only when that mode is on, before the common
        // script includes.
        if(WebConnUtil.useWebConnection())
            headElem.addContent(WebConnUtil.buildWebConnVarsElement());
        
        String version = LauncherApplicationUtil.getVersionSufix();
        // Each script URL carries the version suffix as a query string, so a new version is
        // fetched instead of a cached file.
        headElem.addContent(buildScriptTag("/mge/js/sf/sf.js?version=" + version));
        headElem.addContent(buildScriptTag("/mge/js/util/Base64.js?version=" + version));
        headElem.addContent(buildScriptTag("/mge/js/util/SANValidate.js?version=" + version));
        headElem.addContent(buildScriptTag("/mge/js/util/SANSWFObject.js?version=" + version));
        headElem.addContent(buildScriptTag("/mge/js/AppletCaller.js?version=" + version));
        headElem.addContent(buildScriptTag("/mge/js/FlexLauncher.js?version=" + version));
        try
        {
	        // Failures here are only logged; the rest of the page is still built.
	        if(WebConnUtil.useWebConnection() && WebConnUtil.usePrintApp())
	            headElem.addContent(buildScriptTag("/mge/js/impressao.js"));
        }
        catch (Exception e)
        {
            System.out.println("Erro ao tentar colocar as tags do webConnection");
            e.printStackTrace();
        }
        
        // Construindo estrutura
        Element bodyElem = new Element("BODY");
        // carregarSWF, the function defined in the generated script, runs on body load.
        bodyElem.setAttribute("ONLOAD", "carregarSWF();");
        
        StringBuffer style = new StringBuffer();
        style.append("margin:0px;padding:0px;overflow:hidden;");
        
        if(usedTheme != null){
            style.append("background-color:");
            style.append(usedTheme.getBgcolor());
        }
        
        bodyElem.setAttribute("STYLE", style.toString());
        // The placeholder DIV, which also carries the createSWF target id, is added only when the
        // loading label was resolved.
        if(labelCarregando != null)
            bodyElem.addContent(buildContainer(labelCarregando));

		// Adicionar dados de authorizations em variaveis de sistema
		try {
			// Without a resourceID, no authorization or filter-panel inputs are written.
			if (resourceId != null) {
				// DEFAULT_AUTHORIZATION and _PCSF_ come from two different getAuthorizationConfig
				// overloads. Both are serialized as ISO-8859-1 XML into hidden inputs.
				Element authorization = LauncherApplicationUtil.buildInputHidden("DEFAULT_AUTHORIZATION", XMLUtils.getXMLString(MGEAuthorizationManager.getAuthorizationConfig(resourceId, userID, false), "ISO-8859-1"));
				bodyElem.addContent(authorization);

				Element pcsf = LauncherApplicationUtil.buildInputHidden("_PCSF_", XMLUtils.getXMLString(MGEAuthorizationManager.getAuthorizationConfig(resourceId, userID), "ISO-8859-1"));
				bodyElem.addContent(pcsf);

				Element filterPanels = new Element("filterPanels");
				// Only filter_panel mashups whose resourceID parameter equals the request's
				// resourceID contribute a panel: the label goes in a CDATA section and the URL in
				// an attribute. FILTER_PANELS is written only if at least one panel matched.
				Collection<ExtensionInfo.ExtensionMarshup> mashups = ExtensionInfo.getMarshups("filter_panel");
				for(ExtensionInfo.ExtensionMarshup mashup : mashups) {
					if(resourceId.equals(mashup.getParam("resourceID"))) {
						Element panel = XMLUtils.buildCDATAElement("panel", mashup.getParam("label"));
						panel.setAttribute("url", mashup.getUrl());
						filterPanels.addContent(panel);
					}
				}
				if(filterPanels.getChildren().size() > 0) {
					Element filterPanelsConfig = LauncherApplicationUtil.buildInputHidden("FILTER_PANELS", XMLUtils.getXMLString(filterPanels, "ISO-8859-1"));
					bodyElem.addContent(filterPanelsConfig);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other optional sections, a failure here aborts the request with an
			// exception before any HTML is written.
			throw new IllegalStateException("Erro interno: N\u00e3o foi poss\u00edvel carregar autoriza\u00e7\u00e3o de tela");
		}

		// Incluindo customizações
        LauncherApplicationUtil.addIncludeFile(request, flexId + ".include", headElem);
        // The returned element from the .body include is kept so the applet block can reuse an
        // applets element it supplies.
        Element includeElem = LauncherApplicationUtil.addIncludeFile(request, flexId + ".body", bodyElem);
        try
        {
	        // The applets container is taken from the include element if it is named applets,
	        // otherwise from its first direct child named applets.
	        if(WebConnUtil.useWebConnection() && WebConnUtil.usePrintApp()) 
	        {
	        	//Verifica se foi adicionado um lugar para aplicação de applets
	        	Element appletElem = null;
	        	
	        	if (includeElem != null)
	        	{
	        		if ("applets".equalsIgnoreCase(includeElem.getName()))
	        		{
	        			appletElem = includeElem;
	        		}
	        		else
	        		{
			        	for (Iterator itr = includeElem.getChildren().iterator(); itr.hasNext();)
			        	{
			        		Element c = (Element)itr.next();
			        		if ("applets".equalsIgnoreCase(c.getName()))
			        		{
			        			appletElem = c;
			        			break;
			        		}
			        	}
	        		}
	        	}
	        		
	        		
	        	// If the include supplies no applets element, a new one is appended to BODY.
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

        // Verificar se é necessário exibir mensagem de inicialização (utilizado principalmente para verificar se existe a necessidade de rodar o recalculo de custos)
        if(avisosInicializacao.containsKey(flexId))
        {
        	try
        	{
				// The notice class is loaded by name through the context class loader and created
				// with its no-argument constructor. A null notice adds nothing, and any failure is
				// only logged.
				AvisoInicializacaoTelaLoader avisoLoader = (AvisoInicializacaoTelaLoader)ClasspathUtils.getClassFromContextClassLoader(avisosInicializacao.get(flexId), AvisoInicializacaoTelaLoader.class.getClassLoader()).newInstance();
				AvisoInicializacaoTelaLoader.AvisoInicializacaoTela aviso = avisoLoader.loadAviso();
				
				if(aviso != null)
				{
					Element avisoElem = new Element("Aviso");
					XMLUtils.addCDATAContentElement(avisoElem, "title", aviso.title);
					XMLUtils.addCDATAContentElement(avisoElem, "message", aviso.message);					
					
					// The notice is passed as an XML string with CDATA title and message in the
					// hidden input avisoInicializacao.
					bodyElem.addContent(LauncherApplicationUtil.buildInputHidden("avisoInicializacao", XMLUtils.elementToString(avisoElem)));
				}
			}
        	catch (Exception e)
        	{
				System.out.println("N\u00e3o foi poss\u00edvel carregar os avisos de iniciali\u00e7\u00e3o para a tela '"+flexId+"'");
				e.printStackTrace();
			}
        }
        
        // On mobile, the first applets child of BODY is removed, whether it came from the include
        // or was created above.
        if(isMobile)
        {
        	bodyElem.removeChild("applets");
        }
        else
        {
        	// Safe to dereference authInfo here because the failed-setup path returned earlier.
        	LauncherApplicationUtil.addAppletI18n(bodyElem, headElem, authInfo.getLocale());	
        }
        
        
        // Agregando parte do HTML
		htmlElem.addContent(headElem);
		htmlElem.addContent(bodyElem);
		doc.addContent(htmlElem);
				

		// Saida do HTML
	    XMLOutputter outter = new XMLOutputter();
	    // Pretty format with ISO-8859-1 encoding and no XML declaration, matching the text/html
	    // content type set just before output.
	    Format format = Format.getPrettyFormat();
	    
	    OutputStream out = response.getOutputStream();
	    
	    format.setEncoding("ISO-8859-1");
	    format.setOmitDeclaration(true);
	    response.setContentType("text/html");
	    
	    outter.setFormat(format);	
	    outter.output(doc, out);
	    out.flush();
	}

    // Escapa o valor para uso dentro de uma string JavaScript delimitada por aspas duplas
    private static String escapeJsString(String value)
    {
        if (value == null)
            return null;
        // Backslashes are escaped first, so the escapes added for quotes are not doubled. For
        // example, a"b\ becomes a\"b\\, and line breaks become \r and \n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    private boolean isLinux( String userAgent )
    {
        // Case-insensitive substring check. A null User-Agent counts as not Linux.
        if ( userAgent != null && userAgent.toLowerCase().indexOf( "linux" ) >= 0)
        	return true;
        else
        	return false;
    }

    
	/**
	 * Retorna uma String formatada na forma: i18nlocal=<valor>, onde o valor
	 * é o conteúdo do arquivo I18N interpretado para a locale informada,
	 * codificado em Base64 e depois em URL.
	 * 
	 * @param request requisição usada para localizar o arquivo
	 * @param fileName nome do arquivo em flex/launcher
	 * @param locale locale das mensagens
	 * @return a variável formatada, ou null se o arquivo não existir ou ocorrer erro
	 */
	private String buildI18nFlashVar(HttpServletRequest request,
			String fileName, String locale)
	{
		// Adicionar arquivos I18N
		InputStream is = null;

		try
		{
			// Resolves to /flex/launcher/<fileName> in the web application, for example
			// /flex/launcher/Tela.i18n.
			StringBuffer includeFile = new StringBuffer("/flex/launcher/")
					.append(fileName);

			is = request.getSession().getServletContext().getResourceAsStream(
					includeFile.toString());

			if (is != null)
			{
				I18nInterpreter i18n = new I18nInterpreter();

				StringBuffer result = new StringBuffer("i18nlocal=");

				i18n.readStream(is);

				// The interpreted text is encoded to UTF-8 bytes and then Base64. It is
				// URL-encoded afterwards because Base64 output can contain +, / and =, which would
				// break the &-separated FlashVars.
				String encoded = Base64Impl.encode(i18n
						.getInterpretado(locale).getBytes("UTF-8"));

				result.append(URLEncoder.encode(encoded.toString(), "UTF-8"));

				return result.toString();
			}

			// A missing file yields null, the same as an error, and the caller then appends
			// nothing.
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Close failures are ignored so they cannot replace the result already computed.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{

				}
			}
		}
	}

    private void processMGEParams(StringBuffer flashVars, HttpServletRequest request, String includeName)
    {
        InputStream input = null;
        try
        {
        	// Copies the default parameter names, so the lines added from the file do not change
        	// the collection the processor supplies.
        	Collection<String> params = new ArrayList<String>(MGEParamToFlexVarsProcessor.getDefaultParams());
        	
            // The file lists one parameter key per line; each line is trimmed and added after the
            // defaults.
            input = request.getSession().getServletContext().getResourceAsStream("/flex/launcher/" + includeName);
            if (input != null)
            {
            	BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            	String chaveParam;
            	while ((chaveParam = reader.readLine()) != null)
            	{
            		params.add(chaveParam.trim());
            	}
            }
            
            // The processor runs only when at least one key exists. A null result, or any
            // exception, leaves the buffer unchanged.
            if (!params.isEmpty())
            {
            	MGEParamToFlexVarsProcessor paramProcessor = new MGEParamToFlexVarsProcessor();
            	String value = paramProcessor.process(params);
            	if (value != null)
            		flashVars.append("&mgeParameters=").append(value);
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
            if(input!=null)
            {
               try
               {input.close();}
               catch(Exception e){};
            }
        }
    }
    

    private Element buildContainer(String labelCarregando)
    {
        
        // The id content must stay: the generated script passes this DIV to createSWF. The table
        // around the label centres it both ways.
        Element divContainer = new Element("DIV");
        divContainer.setAttribute("style", "width:100%; height:100%;");
        divContainer.setAttribute("id", "content");
        
        Element table = new Element("TABLE");
        table.setAttribute("width", "100%");
        table.setAttribute("height", "100%");
        divContainer.addContent(table);
        
        Element tr = new Element("TR");
        table.addContent(tr);
        
        Element td = new Element("TD");
        td.setAttribute("valign", "middle");
        td.setAttribute("align", "center");
        td.setAttribute("width", "100%");
        td.setAttribute("height", "100%");
        tr.addContent(td);
        
        Element divInfo = new Element("DIV");
        divInfo.setAttribute("style", "font-weight:bold; font-size:13px;");
        divInfo.addContent(labelCarregando);
        td.addContent(divInfo);
        
        return divContainer;
    }
    
    private Element buildScriptTag(String src)
    {
		Element scriptElem = new Element("SCRIPT");
		scriptElem.setAttribute("type", "text/javascript");
		scriptElem.setAttribute("src", src);
		// Gives the SCRIPT element text content, so the outputter writes separate open and close
		// tags instead of an empty self-closing element.
		scriptElem.addContent("IE HACK");
		
		return scriptElem;
    }
}
