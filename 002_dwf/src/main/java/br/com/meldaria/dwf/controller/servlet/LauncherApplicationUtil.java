/*
 * Decides whether the logged-in user may open a launcher screen, and builds the XML a launcher
 * page is assembled from. The license path (verificarAcessoTela) finds the products tied to a
 * resource. It uses the resource's entries and each listed user's product list, or it falls back
 * to matching the resource's events against productInfos. It then passes the result to
 * validateSession, which reports the opening to SASComm. The page path (addIncludeFile) reads an
 * XML include from the servlet context, attaches its configurations as hidden inputs or JSON,
 * substitutes system placeholders and appends the result to a parent element. Most literals come
 * from decryptString, which is keyed by the calling class and method, so every call must stay in
 * the method where it is written.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.flexlaucher.ConfigLoader;
import br.com.meldaria.dwf.view.html.render.LauncherAppletUtil;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.profile.DashboardAppTrial;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.modelcore.util.webconn.WebConnUtil;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonElement;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExternalResourceBundle;
import com.meldaria.util.StringUtils;
import br.com.meldaria.dwf.view.applets.util.UserAgentUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LauncherApplicationUtil
{
	private static final String resourcePrefix;
	private static final String libraryPath;
	private static final String sessionParamName;
	private static final String parameterName;
	/**
	 * Field initializers and both static blocks run inside the class initializer in source order,
	 * so all of these decryptString calls share one key, made from this class name and the
	 * initializer method name.
	 */
	private static final String resourceRegistry = decryptString("");
	private static final String systemParamName;
	private static final String remoteIdParam = decryptString("");
	private static final String resourcePathSuffix;
	private static final String gridConfigResource = decryptString("");
	private static final String webResourceFolder;
	/**
	 * Holds substrings, not whole IDs: hasAccess lets through any resource ID that contains one of
	 * them.
	 */
	private static final Collection<String> bypassResources;
	/**
	 * List order matters, because resolveLicensedProducts tries the entries in order and returns
	 * at the first event that really matches.
	 */
	private static Collection<DynamicProductInfo> productInfos;
	/**
	 * Stays empty unless the boolean system property checked in the second static block is set.
	 */
	private static String versionSufix;
	public static final String RESOURCE_ID_CENTRAIS;
	
	static
	{
		libraryPath = decryptString("");
		resourcePrefix = decryptString("");
		sessionParamName = decryptString("");
		resourcePathSuffix = decryptString("");
		parameterName = decryptString("");
		systemParamName = decryptString("");
		RESOURCE_ID_CENTRAIS = decryptString("");
		webResourceFolder = decryptString("");
	}

	/**
	 * Returns true at the first key of prodIds that, after losing one leading '-', is a key of the
	 * licensed-product map; for example "-12" is looked up as "12". An empty map gives false, map
	 * values are ignored, and a key that is not a String fails the cast.
	 */
	private static boolean hasLicensedProduct(Map<String, Object> prodIds) {
		String prodID;
		Object obj;
		Map<String, Object> licensedProds;
		Iterator iterator;
		prodID = null;
		obj = null;
		licensedProds = null;
		iterator = null;
		// Fetched once per call and reused for every key in the loop.
		licensedProds = SASComm.getLicensedProducts();

		iterator = prodIds.keySet().iterator();
		while (iterator.hasNext()) 
		{
			obj = iterator.next();
			prodID = (String) obj;
	
			//Desconsidera o '-' inicial do produto
			if (prodID.indexOf('-') == 0) {
				prodID = prodID.substring(1);
			}
			
			if (licensedProds.containsKey(prodID)) {
				return true;
			}
		}
	
		return false;
	}
	
	static
	{
		bypassResources = new java.util.ArrayList<>();
		productInfos = new java.util.ArrayList<>();
		versionSufix = "";
		
		// When the flag is off, versionSufix stays empty, and replaceSystemPlaceholders
		// substitutes that empty text for the version token.
		if (SystemProperties.asBoolean(decryptString("")))
		{
			versionSufix = decryptString("") + SystemProperties.asString(decryptString(""));
		}
		
		// These twenty entries are the substrings that hasAccess accepts without an authorization
		// lookup.
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		bypassResources.add(decryptString(""));
		
		// The plain DynamicProductInfo goes first; its realyMatched always returns true, so a
		// regex hit on an event is enough to select it.
		productInfos.add(new DynamicProductInfo(decryptString(""), decryptString(""),
				decryptString("")));
		
		// The form-based product is added only outside the JivaW profile, and it also needs its
		// database lookup to succeed before it counts as matched.
		if (!ApplicationProfileManager.getInstance().isJivaW())
			productInfos.add(new FormDynamicProductInfo(decryptString(""), decryptString(""),
					decryptString("")));
	}
	
	/**
	 * Checks one product ID in the same way hasLicensedProduct checks each map key, stripping one
	 * leading '-'; a null prodID throws NullPointerException at indexOf.
	 */
	private static boolean isLicensedProduct(String prodID) 
	{
		Map<String, Object> licensedProds;
		licensedProds = SASComm.getLicensedProducts();
		
		//Desconsidera o '-' inicial do produto
		if (prodID.indexOf('-') == 0) {
			prodID = prodID.substring(1);
		}
		
		if (licensedProds.containsKey(prodID))
			return true;
		
		return false;
	}
	
	/**
	 * Replaces tokens in a script or XML text: the version token with versionSufix, another token
	 * with a JVM system property, and two more with core parameters.
	 */
	private static String replaceSystemPlaceholders(String javaScript) throws Exception
	{
		Object ret;
		
		ret = javaScript;
		
		ret = (ret.toString().replace(decryptString(""), versionSufix));
		ret = (ret.toString().replace(decryptString(""), System.getProperty(decryptString(""))));
		
		// The parameter lookup only runs when the text holds the token; a missing parameter is
		// turned into an empty string.
		if (ret.toString().contains(decryptString(""))) {
			ret = (ret.toString().replace(decryptString(""), StringUtils.getNullAsEmpty((Object) MGECoreParameter.getParameter(decryptString("")))));
		}
		
		if (ret.toString().contains(decryptString(""))) {
			ret = (ret.toString().replace(decryptString(""), StringUtils.getNullAsEmpty((Object) MGECoreParameter.getParameter(decryptString("")))));
		}
		
		return ret.toString();
	}
	
	/**
	 * Grants access at the first rule that applies, in this order: user 0 or an empty resource ID,
	 * a specific prodInfo whose ID has a given prefix, a bypass substring, a matching control
	 * property, and finally any authorization on the resource. A null user throws
	 * NullPointerException at intValue.
	 */
	public static boolean hasAccess(String prodInfo, String resourceID, BigDecimal user, Map<String, String> propControle) throws Exception
	{
		if (user.intValue() == 0 || StringUtils.getEmptyAsNull(resourceID) == null)
			return true;
		
		if (decryptString("").equals(prodInfo) && resourceID.startsWith(decryptString(""))) {
			return true;
		}
		
		for (String bypassRes : bypassResources)
		{
			if (resourceID.indexOf(bypassRes) > -1)
				return true;
		}
		
		// The authorization is fetched before the control-property test, even though that test can
		// still return true without using it.
		MGEAuthorizationManager.MGEResourceAuthorization mgeRes = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, user);
		
		if (propControle != null) 
		{
			// propControle comes from getPropriedadesControle; one property holding one decoded
			// value opens the resource without checking its authorizations.
			if (decryptString("").equals(propControle.get(decryptString("")))) 
			{
				return true;
			}			
		}
		
		return mgeRes.hasAnyAuthorization();
	}
	
	/**
	 * Re-encodes the name and the JSON text through getBytes and new String with decoded charset
	 * names, then appends a hidden input. A null json adds nothing, and any exception thrown here
	 * is caught so that nothing is appended.
	 */
	public static void addConfigurationAsJson(String resourceName, JsonElement json, Element includeElem){
		if (json != null) {
			try {
				Element inputElem = null;
				
				String idConfiguracoesUTF8 = new String(resourceName.toString().getBytes(decryptString("")), 
																decryptString(""));
				String params = new String(json.toString().getBytes(decryptString("")), 
						decryptString(""));
				inputElem = buildInputHidden(idConfiguracoesUTF8, params);
				
				includeElem.addContent(inputElem);
			} catch (Exception e) {
			}
		}
	}
	
	public static String getVersionSufix()
	{
		return versionSufix;
	}
	
	/**
	 * An empty resource ID allows grid configuration; otherwise the normalized ID must carry the
	 * grid-configuration authorization.
	 */
	public static boolean allowGridConfig(String resourceID, MGEFrontFacade mgefront) throws Exception
	{
		if (StringUtils.isNotEmpty(resourceID))
		{
			resourceID = normalizeResourceId(resourceID);
			
			return mgefront.getMGEResourceAuthorization(resourceID).hasAuthorization(MGEAuthorizationManager.SIGLA_CONFIGURAR_GRID);
		}
		
		return true;
	}
	
	/**
	 * Throws IllegalStateException when no row from the access query passes for the current user;
	 * an empty resource ID skips the check, and a query with no rows leaves accessMsg null, so
	 * nothing is thrown.
	 */
	public static void checkAccessPage(String resourceID, String accessProfile, String openType) throws Exception
	{
		JdbcWrapper jdbc;
		String srcResourceId;
		BigDecimal userID;
		NativeSql nativeSql;
		ResultSet rs;
		String accessMsg;
		
		jdbc = null;
		userID = null;
		nativeSql = null;
		rs = null;
		accessMsg = null;
		srcResourceId = null;
		
		if (!StringUtils.isEmpty(resourceID)) 
		{
			try
			{
				//Abertura da sessao do JDBC
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// The session opened here is closed in the finally block below, even when the
				// query or the access check throws.
				jdbc.openSession();
				
				userID = Facade.getMgeFrontFacade().getAuthenticationInfo().getUserID();
				
				nativeSql = new NativeSql(jdbc);
				
				// When the ID holds a decoded marker, a source ID is formed from a decoded prefix
				// and the text before the marker. The ID is rewritten only if one of the new HTML5
				// screen paths contains that source ID.
				if (resourceID.contains(decryptString("")))
				{
					srcResourceId = decryptString("") + resourceID.substring(0, resourceID.indexOf(decryptString("")));
					
					for (Object path : WorkspaceHelper.getNewhtml5screenspath().toArray()) 
					{
						if (path.toString().contains(srcResourceId))
						{
							resourceID = resourceID.replace(decryptString(""), decryptString(""));
							
							break;
						}
					}
				}
				
				nativeSql.appendSql(decryptString(""));
				
				// Without openType the SQL comment placeholder stays untouched, so the query does
				// not filter on open type.
				if (openType != null)
					nativeSql.replaceSQLComment(decryptString(""), decryptString("") + openType + decryptString("") + openType + decryptString(""));
				
				// A plain ID is bound wrapped in decoded text. Otherwise a second SQL comment is
				// filled with the text between the first index of one decoded delimiter plus one
				// and the last index of another, and the ID is bound as it is.
				if (!resourceID.contains(decryptString("")))
				{
					nativeSql.setNamedParameter(decryptString(""), decryptString("") + resourceID + decryptString(""));
				}
				else 
				{
					nativeSql.replaceSQLComment(decryptString(""), 
							decryptString("") + 
							resourceID.substring(resourceID.indexOf(decryptString("")) + 1, 
									resourceID.lastIndexOf(decryptString(""))) + 
							decryptString(""));
					
					nativeSql.setNamedParameter(decryptString(""), resourceID);
				}
				
				rs = nativeSql.executeQuery();
				
				String profileAccess;
				
				// Each row resets accessMsg: a profile mismatch sets a message, a report-launcher
				// pair clears it, and a failed hasAccess sets it again. The first row left with no
				// message ends the loop, so the exception carries the last row's message.
				while (rs.next()) 
				{
					profileAccess = StringUtils.getNullAsEmpty(rs.getString(decryptString("")));
					
					accessMsg = null;
					
					if (!profileAccess.equals(accessProfile))
						accessMsg = decryptString("");
					
					if (verifyResourceIDReportLauncher(accessProfile, profileAccess))
						accessMsg = null;
					
					// Calls the two-argument hasAccess, passing the row's profile as the resource
					// ID.
					if (!hasAccess(profileAccess, userID))
						accessMsg = decryptString("");
					
					if (accessMsg == null)
						break;
				}
				
				rs.close();
				
				if (accessMsg != null)
				{
					throw new IllegalStateException(accessMsg);
				}
			}
			finally
			{
				//Fecha a sessao do JDBC
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * Grants access when the file name has no trial record yet, and creates that record. If
	 * creating it fails, the error is printed and access is still granted. After that, access
	 * lasts only while the record has not expired.
	 */
	private static boolean checkTrialAccess(Map<String, String> propResource) 
	{
		boolean ret;
		String fileName;
		
		ret = false;
		fileName = propResource.get(decryptString(""));
		
		if (!DashboardAppTrial.getInstance().hasEntry(fileName)) 
		{
			try {
				DashboardAppTrial.getInstance().criaRegistro(propResource);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		if (!DashboardAppTrial.getInstance().hasExpired(fileName)) {
			return true;
		}
		
		return ret;
	}
	
	/**
	 * True only when openParam contains one decoded marker and profileAccess contains another; a
	 * null argument throws NullPointerException.
	 */
	public static boolean verifyResourceIDReportLauncher(String openParam, String profileAccess) 
	{
		if (openParam.indexOf(decryptString("")) > -1
				&& profileAccess.indexOf(decryptString("")) > -1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Runs a native select built from seven decoded pieces with resourceID as its only bind
	 * parameter. verificarAcessoTela reads each row as an Object[] holding a user ID at index 0.
	 */
	private static Collection queryResourceEntries(final DWFCRUDFacade facade, final String resourceID) throws Exception {
		final StringBuilder sb = new StringBuilder();
		ArrayList<String> params;
		
		params = null;
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		params = new ArrayList<>();
		params.add(resourceID);
		return facade.runNativeSelect(sb.toString(), params, -1);
	}
	
	/**
	 * Delegates with configAsJson set to false.
	 */
	public static Element addIncludeFile(HttpServletRequest request, String fileName, Element elemRaiz, boolean mostrar) {
		return addIncludeFile(request, fileName, elemRaiz, mostrar, false);
	}

	/**
	 * Reorders the arguments for the overload that takes an optional stream; passing null makes it
	 * read the include from the servlet context.
	 */
	public static Element addIncludeFile(final HttpServletRequest request, final String resourceID, final Element parentElem, boolean openDiffLauncherProd, final boolean configAsJson)
	{
		return addIncludeFile(request, parentElem, openDiffLauncherProd, configAsJson, null, resourceID);
	}

	/**
	 * Como o de cima, lendo o include de includeStream quando dado (senao do arquivo resourceID do launcher).
	 */
	public static Element addIncludeFile(final HttpServletRequest request, final Element parentElem, boolean openDiffLauncherProd, final boolean configAsJson, final InputStream includeStream, final String resourceID)
	{
		// Stays null when no include is found or when an exception is thrown before parsing, so
		// callers must handle a null result.
		Element ret;

		ret = null;
		
		try {
			InputStream inputStream;
			MGEFrontFacade mgeFrontFacade;
			BigDecimal userID;
			StringBuffer sb;
			String pacote, param, fileName;

			inputStream = includeStream;
			userID = null;
			param = null;
			fileName = null;
			userID = (mgeFrontFacade = Facade.getMgeFrontFacade()).getAuthenticationInfo().getUserID();
			
			// pacote is the first segment of resourceID split on a decoded separator. An empty
			// segment raises MGEModelException, which the catch below prints, and the method then
			// returns null.
			pacote = resourceID.split(decryptString("")) != null
														&& resourceID.split(decryptString("")).length > 0 ?
																resourceID.split(decryptString("")) [0] : null;
			
			if (StringUtils.isEmpty(pacote))
				throw new MGEModelException(decryptString("") + resourceID + decryptString(""));
			else
				sb = new StringBuffer(openDiffLauncherProd ? decryptString("") : decryptString("")).append(pacote).append(decryptString("")).append(resourceID);
			
			//Caminho alternativo, sem o pacote
			if (inputStream == null && (inputStream = request.getSession().getServletContext().getResourceAsStream(sb.toString())) == null)
			{
				sb = new StringBuffer(openDiffLauncherProd ? decryptString("") : decryptString("")).append(resourceID);
				
				inputStream = request.getSession().getServletContext().getResourceAsStream(sb.toString());
			}
			
			if (inputStream != null) 
			{
				boolean ignoreDocumentRoot;
				
				ignoreDocumentRoot = false;
				
				ret = XMLUtils.buildDocumentFromStream(inputStream).getRootElement();
				
				// With a web connection and the print app, printer applets are removed from the
				// root, placeholders are replaced, and the text is added as a Base64 hidden input,
				// encoded with the platform default charset.
				if (WebConnUtil.useWebConnection() && resourceID.contains(decryptString("")) && WebConnUtil.usePrintApp())
				{
					param = replaceSystemPlaceholders(LauncherAppletUtil.removePrinterApplets(ret));
					
					parentElem.addContent(buildInputHidden(decryptString(""), Base64Impl.encode(param.getBytes())));
				}
				
				// When this is true, only the root's children are copied to the parent, not the
				// root itself.
				ignoreDocumentRoot = XMLUtils.getAttributeAsBoolean(ret, decryptString("")) || decryptString("").equals(ret.getName());
				
				Element elemConfigs;
				
				if ((elemConfigs = ret.getChild(decryptString(""))) != null) 
				{
					// Detached first so that the configuration block is not copied into the page
					// with the rest of the document.
					elemConfigs.detach();
					
					for (Iterator i_elemConfig = elemConfigs.getChildren(decryptString("")).iterator(); i_elemConfig.hasNext();)
					{
						String configId;
						Element elemInclude;
						Element elemIncludeConfig;
						
						// The loop reuses elemConfigs for each configuration child; the detached
						// parent block is no longer needed.
						elemConfigs = (Element) i_elemConfig.next();
						elemInclude = elemConfigs;
						configId = XMLUtils.getRequiredAttributeAsString(elemConfigs, decryptString(""));
						boolean habilitarGravacao = XMLUtils.getAttributeAsBoolean(elemInclude, decryptString(""));
						fileName = null;
						
						// A config ID holding a decoded marker has it replaced with a request
						// parameter. If the parameter is missing, an IllegalStateException is
						// caught below, and the parsed root is returned without being added to the
						// parent.
						if (configId.indexOf(decryptString("")) > -1)
						{
							String chave;
							
							if ((chave = StringUtils.getEmptyAsNull(request.getParameter(decryptString("")))) == null)
								throw new IllegalStateException(decryptString(""));
							else
								configId = configId.replaceAll(decryptString(""), chave);
						}
						
						//Classe opcional responsavel por carregar a configuracao
						fileName = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(elemInclude, decryptString("")));
						
						if (fileName != null)
						{
							ConfigLoader configLoader;
							// The named class is loaded through the context class loader and must
							// implement ConfigLoader with a public no-argument constructor.
							configLoader = (ConfigLoader)ClasspathUtils.getClassFromContextClassLoader(fileName).newInstance();
							
							elemIncludeConfig = configLoader.loadConfig(userID, configId);
						}
						else
						{
							elemIncludeConfig = ConfigUtils.getConfigAsXML(userID, configId, false, decryptString(""), habilitarGravacao);
						}
						
						boolean asJsFunction;
						
						asJsFunction = configAsJson;
						
						if (asJsFunction)
						{
							Attribute attrEchoXML;
							
							//Sem o atributo, vale o parametro; com ele, vale o seu valor
							asJsFunction = ((attrEchoXML = elemInclude.getAttribute(decryptString(""))) == null) || (attrEchoXML != null && attrEchoXML.getBooleanValue());
						}
						
						if (asJsFunction)
						{
							// A null configuration adds nothing on the JSON path, while the
							// hidden-input path below adds an input with an empty value.
							if (elemIncludeConfig != null)
								addConfigurationAsJson(configId, Json2XMLParser.elementToJson(elemIncludeConfig), parentElem);
						}
						else 
						{
							param = elemIncludeConfig == null ? "" : XMLUtils.getXMLString(elemIncludeConfig, decryptString(""));
							parentElem.addContent(buildInputHidden(configId, param));
						}
					}
				}
				
				if (!ignoreDocumentRoot) 
				{
					XMLOutputter outp;
					
					outp = null;
					outp = new XMLOutputter(Format.getRawFormat());
					// Serializing and re-parsing lets placeholder replacement reach attributes as
					// well as text. The new root must be detached from its fresh document before
					// JDOM allows adding it to the parent.
					param = replaceSystemPlaceholders(outp.outputString(ret));
					ret = new SAXBuilder().build(new StringReader(param.toString())).getRootElement();
					ret.detach();
					parentElem.addContent(ret);
				} 
				else 
				{
					Element elem;
					ArrayList<Element> t;
					
					// Children are copied into a list first, because detaching them while
					// iterating the live children list would break the iteration. In this branch
					// the returned element is the original, unattached root.
					t = new java.util.ArrayList<Element>(ret.getChildren());
					
					for (Iterator iterator = t.iterator(); iterator.hasNext();)
					{
						Element e = (Element) iterator.next();
						elem = e;
						
						// Children with one decoded name are left out of the page.
						if (!decryptString("").equals(elem.getName()))
							parentElem.addContent(elem.detach());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Returns a map with at most one product key, taken from the first product info and event pair
	 * that really matches; an empty map means no license check applies. A match on a non-licensed
	 * ID still puts that ID in the map, so validateSession then throws.
	 */
	private static Map<String, Object> resolveLicensedProducts(DWFCRUDFacade facade, String resourceID, AuthenticationInfo authInfo) throws Exception
	{
		Collection<Object[]> col;
		
		col = queryResourceEvents(facade, resourceID);
		
		Map<String, Object> licensedProds;
		Map<String, Object> eventMap;
		
		eventMap = new HashMap<>();
		licensedProds = SASComm.getLicensedProducts();
		
		boolean hasMobile;
		hasMobile = false;
		String prodID;
		String trialProdID;
		boolean mobileTrial;
		
		// Mobile status is only evaluated when the login reports a device.
		if (authInfo.getAparelho() != null)
			hasMobile = UserAgentUtils.isMobile(authInfo.getAparelho());
		
		String eventName;
		Pattern pattern;
		String prodID2;
		prodID = null;
		prodID2 = null;
		trialProdID = null;
		mobileTrial = false;
		
		// Each profile has its own pair of mobile app names and its own trial product ID.
		if (ApplicationProfileManager.getInstance().isJivaW())
		{
			mobileTrial = decryptString("").equals(authInfo.getappName()) || decryptString("").equals(authInfo.getappName());
			trialProdID = decryptString("");	
			
		}else{
		
			mobileTrial = decryptString("").equals(authInfo.getappName()) || decryptString("").equals(authInfo.getappName());
			trialProdID = decryptString("");
			
		}
		
		for (DynamicProductInfo prodInfo : productInfos)
		{
			pattern = Pattern.compile((prodInfo).getEventRegex());
			
			for (Object[] event : col) 
			{
				eventName = (String)event[0];
				
				// find() accepts a match anywhere in the event name, not only a whole-name match.
				if (pattern.matcher(eventName).find()) 
				{					
					if (prodInfo.realyMatched(facade, eventName))
					{
						prodID = prodInfo.getProductID();
						prodID2 = prodInfo.getAlternativeProductID();
						
						// For the special product IDs, a mobile trial app returns an empty map
						// while the trial product is unlicensed and the trial check passes.
						// Otherwise it returns the trial product. Under JivaW without that case,
						// it returns an empty map.
						if (decryptString("").equals(prodInfo.getProductID()) || decryptString("").equals(prodInfo.getAlternativeProductID())) {
							if (hasMobile && mobileTrial) 
							{
								Map<String, String> propResource;
								
								propResource = new HashMap<>();
								propResource.put(decryptString(""), authInfo.getAparelho());
								propResource.put(decryptString(""), authInfo.getAparelhoId());
								propResource.put(decryptString(""), authInfo.getappName());
								
								if (!licensedProds.containsKey(trialProdID))									
									if (checkTrialAccess(propResource))
										return eventMap;
								
								eventMap.put(trialProdID, null);
								
								return eventMap;
							}
							else {
								if (ApplicationProfileManager.getInstance().isJivaW()) {
									return eventMap;
								}
							}
						}
						
						// The main ID is preferred; the alternative ID is used only when it is
						// licensed and the main ID is not.
						if (licensedProds.containsKey(prodID)) 
						{
							eventMap.put(prodID, null);
							
							return eventMap;
						}
						
						if (prodID2 != null && licensedProds.containsKey(prodID2)) 
						{
							eventMap.put(prodID2, null);
							
							return eventMap;
						}
						
						eventMap.put(prodID, null);
						
						return eventMap;
					}
				}
			}
		}
		
		return eventMap;
	}
	
	/**
	 * Same shape as queryResourceEntries, using six decoded pieces; each row's first column is
	 * read as the event name.
	 */
	private static Collection queryResourceEvents(final DWFCRUDFacade facade, final String resourceID) throws Exception {
		final StringBuilder sb = new StringBuilder();
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		sb.append(decryptString(""));
		final ArrayList<String> params = new ArrayList<>();
		params.add(resourceID);
		return facade.runNativeSelect(sb.toString(), params, -1);
	}
	
	/**
	 * Pairs an event-name regex with a main product ID and an optional alternative ID used by
	 * resolveLicensedProducts.
	 */
	private static class DynamicProductInfo
	{
		private String eventRegex;
		private String productID;
		private String alternativeProductID;

		public DynamicProductInfo(String eventRegex, String productID, String alternativeProductID) 
		{
			this.eventRegex = eventRegex;
			this.productID = productID;
			this.alternativeProductID = alternativeProductID;
		}
		
		public String getEventRegex() 
		{
			return eventRegex;
		}
		
		public String getProductID() 
		{
			return productID;
		}
		
		public String getAlternativeProductID() 
		{
			return alternativeProductID;
		}
		
		/**
		 * The base class accepts every regex hit; subclasses can add further checks.
		 */
		public boolean realyMatched(DWFCRUDFacade facade, String eventName) throws Exception 
		{
			return true;
		}
	}
	
	private static class FormDynamicProductInfo extends DynamicProductInfo
	{
		public FormDynamicProductInfo(String eventRegex, String productID, String alternativeProductID)
		{
			super(eventRegex, productID, alternativeProductID);
		}

		/**
		 * Derives an instance name from the event name with two regex replacements, and counts it
		 * as matched only when the lookup query returns at least one row.
		 */
		@Override
		public boolean realyMatched(DWFCRUDFacade facade, String eventName) throws Exception 
		{
			String formNomeInstancia = eventName.replaceAll("", "").replaceAll("", "");
			
			return isInstanciaAdicional(facade, formNomeInstancia);
		}

		private static boolean isInstanciaAdicional(DWFCRUDFacade facade, String formNomeInstancia) throws Exception {
			StringBuilder sb = new StringBuilder();
			sb.append("");
			sb.append("");
			sb.append("");
			sb.append("");
			Collection<String> params = new ArrayList<>();
			params.add(formNomeInstancia);
			Collection temp = facade.runNativeSelect(sb.toString(), params, -1);
			return !temp.isEmpty();
		}
	}	
	
	/**
	 * Only IDs holding a decoded marker are touched: three exact IDs map straight to fixed IDs, a
	 * fourth is replaced, and every other ID is returned unchanged.
	 */
	private static String normalizeResourceId(String resourceID)
	{
		String ret;
		
		ret = resourceID;
				
		if (resourceID.indexOf(decryptString("")) > -1) 
		{
			if (decryptString("").equals(resourceID))
				return decryptString("");
			
			if (decryptString("").equals(resourceID))
				return decryptString("");
			
			if (decryptString("").equals(resourceID)) 
				return decryptString("");
			
			if (decryptString("").equals(resourceID))
				ret = decryptString("");
		}
		
		return ret;
	}
	
	/**
	 * Looks for jsFileName plus a decoded suffix, first inside a folder named after jsFileName and
	 * then directly under the root. shared picks which root is used, and null means the file was
	 * not found in either place.
	 */
	public static String getLibIncludeString(ServletContext servletContext, String jsFileName, boolean shared) throws Exception
	{
		InputStream is;
		BufferedReader br;
		String strLine, libFileName, ret;
		
		is = null;
		br = null;
		strLine = null;
		libFileName = null;
		ret = null;
		
		libFileName = jsFileName + decryptString("");
		
		if ((is = servletContext.getResourceAsStream(new StringBuffer(shared ? decryptString("") : decryptString("")).append(jsFileName).append(decryptString("")).append(libFileName).toString())) == null)
			is = servletContext.getResourceAsStream(new StringBuffer(shared ? decryptString("") : decryptString("")).append(libFileName).toString());
		
		if (is != null)
		{
			br = new BufferedReader(new InputStreamReader(is));
			
			StringBuilder buf;
			
			buf = new StringBuilder();
			
			// Each line is trimmed and followed by a decoded separator, including the last line;
			// the reader uses the platform default charset.
			while ((strLine = br.readLine()) != null)
				buf.append(strLine.trim()).append(decryptString(""));
			
			ret = buf.toString();
		}
		
		return ret;
	}
	
	/**
	 * Passes null for prodInfo and propControle, so only the user, empty-ID, bypass and
	 * authorization rules can grant access.
	 */
	public static boolean hasAccess(final String resourceID, final BigDecimal user) throws Exception {
		return hasAccess(null, resourceID, user, null);
	}
	
	/**
	 * Delegates with both flags set to false.
	 */
	public static Element addIncludeFile(HttpServletRequest request, String fileName, Element elemRaiz) {
		return addIncludeFile(request, fileName, elemRaiz, false, false);
	}

	/**
	 * True unless the property equals a decoded value, ignoring case; a missing property gives
	 * null, which equalsIgnoreCase rejects, so the result is true.
	 */
	public static boolean isReportarErros(Map<String, String> propResource) throws Exception {
		boolean ret = false;
		String sPACOTECORP = null;

		sPACOTECORP = propResource.get(decryptString(""));
		
		if (!decryptString("").equalsIgnoreCase(sPACOTECORP)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Skipped for one decoded locale. Otherwise it serializes the i18n child and runs a
	 * case-insensitive regex over it. For each match it appends the key from group 1 and its
	 * Base64 text for the locale, and adds one script-like element to jsFunctionDoc only if there
	 * was at least one match.
	 */
	public static void addAppletI18n(Element jsAsElement, Element jsFunctionDoc, String locale) throws IOException
	{
		Element i18nElem;
		XMLOutputter out;
		StringWriter sw;
		Matcher m;
		Pattern p;
		StringBuilder i18n;
		String currValue;

		i18nElem = null;
		out = null;
		sw = null;
		m = null;
		p = null;
		i18n = null;
		currValue = null;

		if (!decryptString("").equals(locale))
		{
			if ((i18nElem = jsAsElement.getChild(decryptString(""))) != null)
			{
				out = new XMLOutputter();
				sw = new StringWriter();
				out.output(i18nElem, sw);
				sw.flush();

				String resourceRoot;

				resourceRoot = SystemProperties.asString(decryptString(""));
				// The resource root is the system property cut at the first occurrence of a
				// decoded marker.
				resourceRoot = resourceRoot.substring(0, resourceRoot.indexOf(decryptString("")));

				p = Pattern.compile(decryptString(""), Pattern.CASE_INSENSITIVE);

				m = p.matcher(sw.toString());

				i18n = new StringBuilder();

				while (m.find())
				{
					currValue = ExternalResourceBundle.getBase64(m.group(1), locale, resourceRoot);
					i18n.append(decryptString("")).append(m.group(1)).append(decryptString("")).append(currValue);
				}

				if (i18n.length() > 0)
				{
					i18n.append(decryptString(""));

					Element newNode;

					newNode = new org.jdom.Element(decryptString("")).setAttribute(decryptString(""), decryptString(""));

					newNode.setText(i18n.toString());
					jsFunctionDoc.addContent(newNode);
				}
			}
		}
	}
	
	/**
	 * Builds an input element with a fixed type attribute plus name and value; a null value is
	 * written as an empty string.
	 */
	public static Element buildInputHidden(final String name, final String value) {
		final Element element = new Element(decryptString("")).setAttribute(decryptString(""), decryptString(""));
		element.setAttribute(decryptString(""), name);
		element.setAttribute(decryptString(""), StringUtils.getNullAsEmpty(value));
		return element;
	}
	
	//Decodifica a string usando como chave a classe e o metodo que a chamaram
	public static String decryptString(String encryptedString) {
		// Element 0 of the trace is decryptString itself and element 1 is its caller, so the key
		// is the caller's class name followed by its method name. Moving a call into another
		// method, class or lambda changes the decoded text.
		StackTraceElement[] stackTracerArray = new CloneNotSupportedException().getStackTrace();
		StackTraceElement ste = stackTracerArray[1];
		String s1 = ste.getMethodName();
		String s2 = ste.getClassName();
		String s1AndS2Concatination = new StringBuffer(s1).insert(0, s2).toString();
		
		int s1AndS2ConcatinationLastIdx = s1AndS2Concatination.length() - 1;
		int resetStringIntoZeroIndex = s1AndS2ConcatinationLastIdx;
		
		char[] clonedCharByteArray;
		int firstXor;
		int secondXor;
		int i;
		
		clonedCharByteArray = new char[encryptedString.length()];
		
		//Cada par de caracteres, a partir do fim, usa o mesmo caractere da chave com mascaras alternadas
		firstXor = (3 ^ 5) << 4 ^ 1 << 1;
		// The two masks work out to 98 and 32. For a three-character input, indices 2 and 1 use
		// the key's last character with 98 and 32, and index 0 uses the second-to-last key
		// character with 98.
		secondXor = 4 << 3;
		
		i = encryptedString.length() - 1;
		
		while (i >= 0) {
			clonedCharByteArray[i] = (char) (firstXor ^ (encryptedString.charAt(i) ^ s1AndS2Concatination.charAt(resetStringIntoZeroIndex)));
			i--;
			
			if (i < 0) {
				break;
			}
			
			clonedCharByteArray[i] = (char) (secondXor ^ (encryptedString.charAt(i) ^ s1AndS2Concatination.charAt(resetStringIntoZeroIndex)));
			i--;
			resetStringIntoZeroIndex--;
			
			// The key index wraps back to its last character, so inputs longer than twice the key
			// length reuse the key.
			if (resetStringIntoZeroIndex < 0) {
				resetStringIntoZeroIndex = s1AndS2ConcatinationLastIdx;
			}
		}
		
		return new String(clonedCharByteArray);
	}

	/**
	 * Loads the control properties of the resource and applies the error-reporting rule to them.
	 */
	public static boolean isReportarErros(DWFCRUDFacade facade, String resourceId) throws Exception {
		return isReportarErros(getPropriedadesControle(facade, resourceId));
	}
	
	/**
	 * Returns the resource's control properties as name to value pairs, using the column 0 and
	 * column 1 strings of each row. With duplicate names the last row wins, and a null resourceId
	 * gives an empty map.
	 */
	public static Map<String, String> getPropriedadesControle(DWFCRUDFacade facade, String resourceId) throws Exception {
		Map<String, String> propResource = new HashMap<String, String>();

		if (resourceId != null) 
		{
			StringBuilder sql = null;
			ArrayList<String> params = null;
			RowSet.Row row = null;
			Iterator iterator = null;

			sql = new StringBuilder();
			
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));
			sql.append(decryptString(""));

			params = new ArrayList<String>();
			params.add(resourceId);

			// This runNativeSelect overload takes the parameters first and yields RowSet.Row
			// objects, unlike the Object[] rows used elsewhere here.
			for (iterator = facade.runNativeSelect(params, sql.toString(), -1).iterator(); iterator.hasNext();)
			{
				row = (RowSet.Row) iterator.next();
				propResource.put(row.getString(0), row.getString(1));
			}
		}
		
		return propResource;
	}

	public static SasValidateInfo verificarAcessoTela(final DWFCRUDFacade facade, String resourceID, final HttpServletRequest request, AuthenticationInfo authInfo) throws Exception {
		boolean isVariacao;
		
		//Se nao tiver SAS entao acesso liberado
		if (!MGEUtils.isSasPresent())
		{
			// The shared ACCESS_TRUE instance is returned, so callers must not change its fields.
			return SasValidateInfo.ACCESS_TRUE;
		}
		
		isVariacao = false;
		
		// A variation is checked under the resource ID it resolves to, and validateSession later
		// leaves its session unvalidated.
		if (isVariacao = DynaformInitializeHelper.isVariation(resourceID)) 
		{
			resourceID = DynaformInitializeHelper.resolveVariationResourceId(resourceID);
		}

		SasValidateInfo ret;
		
		ret = new SasValidateInfo();
		
		Collection col;
		
		col = queryResourceEntries(facade, resourceID);
		
		Map<String, Object> userProdsIds;
		Iterator iterator;
		Object[] obs;
		BigDecimal userID;
		boolean hasLicensedProduct;
		String prodID;
		
		userProdsIds = null;
		hasLicensedProduct = false;
		userID = null;
		boolean mobileTrial;
		prodID = null;
		obs = null;
		mobileTrial = false;
		
		if (!col.isEmpty())
		{
			iterator = col.iterator();
			
			if (ApplicationProfileManager.getInstance().isJivaW()){
				
				mobileTrial = decryptString("").equals(authInfo.getappName()) || decryptString("").equals(authInfo.getappName());
				prodID = decryptString("");
				
			}else{
				
				mobileTrial = decryptString("").equals(authInfo.getappName()) || decryptString("").equals(authInfo.getappName());
				prodID = decryptString("");
			}
			
			// Mobile trial apps are checked against the profile's single product, without reading
			// the users' product lists.
			if (mobileTrial)
			{
				userProdsIds = new HashMap<>();
				userProdsIds.put(prodID, null);
				SASComm.checkInitialization();
				hasLicensedProduct = hasLicensedProduct(userProdsIds);
			}
			else
			{
				// Stops at the first listed user whose products include a licensed one;
				// userProdsIds keeps the last map loaded, which is null for a user with no product
				// list.
				while (iterator.hasNext() && !hasLicensedProduct) 
				{
					obs = (Object[]) iterator.next();
					userID = (BigDecimal) obs[0];

					userProdsIds = loadUserProductIds(facade, userID);

					if (userProdsIds != null)
					{
						SASComm.checkInitialization();
						hasLicensedProduct = hasLicensedProduct(userProdsIds);
					}
				}
			}
			
			// When the user's products include service orders or contracts but none is licensed, a
			// licensed service-control product replaces the whole product set.
			if (userProdsIds != null && !hasLicensedProduct && (userProdsIds.containsKey(SASUtil.ORDEM_DE_SERVICO_W) || userProdsIds.containsKey(SASUtil.CONTROLE_DE_CONTRATOS_W)))
			{
				SASComm.checkInitialization();
				
				if (hasLicensedProduct = isLicensedProduct(SASUtil.CONTROLE_DE_SERVICOS_OS_W)) {
					userProdsIds.clear();
					userProdsIds.put(SASUtil.CONTROLE_DE_SERVICOS_OS_W, null);
				}
			}
			
			validateSession(resourceID, request, authInfo, ret, userProdsIds, hasLicensedProduct, isVariacao);
		}
		else {
			SASComm.checkInitialization();
			
			userProdsIds = null;
			
			//Se nao achar recurso ID associado, olharemos os eventos
			userProdsIds = resolveLicensedProducts(facade, resourceID, authInfo);
			
			if (userProdsIds != null && !userProdsIds.isEmpty())
				validateSession(resourceID, request, authInfo, ret, userProdsIds, hasLicensedProduct(userProdsIds), isVariacao);
		}
		
		return ret;
	}
	
	/**
	 * Throws when products are given but none is licensed. Otherwise it reports the opening under
	 * the first key that parses to an integer above zero. A key that is not numeric throws
	 * NumberFormatException, and with several positive keys the one chosen follows HashMap
	 * iteration order.
	 */
	private static void validateSession(String resourceID, final HttpServletRequest request, final AuthenticationInfo authInfo, final SasValidateInfo ret, final Map<String, Object> userProdsIds, boolean hasLicensedProduct, final boolean isVariacao) throws Exception {
		if (userProdsIds != null)
		{
			if (!hasLicensedProduct)
				throw new Exception(decryptString(""));
			else
			{
				hasLicensedProduct = true;
				
				String pacote;
				Iterator iterator;
				
				pacote = null;
				iterator = userProdsIds.keySet().iterator();
				
				while(iterator.hasNext()) 
				{
					if (Integer.parseInt(pacote = (String) iterator.next()) > 0) 
					{
						hasLicensedProduct = true;
						
						break;
					}
					
					hasLicensedProduct = false;
				}
				
				if (hasLicensedProduct) 
				{
					MGESession mgeSession = null;
					String mgeSessionId = null;
					String parametroMobileID;
					String parametroCodCli;
					
					parametroMobileID = null;
					parametroCodCli = null;
					// The session ID and mobile parameters come from the module session when one
					// exists, and the HTTP session ID is used otherwise.
					mgeSession = ModuleMgr.getSingleton().getMgeSession(request.getSession().getId());
					mgeSessionId = request.getSession().getId();
					
					if (mgeSession != null) {
						HttpSession httpSession;
						
						parametroMobileID = (String) (httpSession = mgeSession.getMgeSession()).getAttribute(decryptString(""));
						parametroCodCli = (String) httpSession.getAttribute(decryptString(""));
						mgeSessionId = mgeSession.getMgeSessionId();
					}
					
					//Abrindo no pacote descoberto
					SASComm.resourceOpened(resourceID, pacote, mgeSessionId, authInfo.getName(), parametroMobileID, parametroCodCli);
					
					//Variacao de tela nao valida a sessao
					ret.isValidatedSession = !isVariacao;
				}
			}
		}
	}
	
	/**
	 * Returns the user's product IDs split from one field of the first finder result, or null when
	 * there is no result or the field is null. Keys keep their text, including any leading '-'.
	 * For example, entries -1 and 5 pass, while 3 and 5 throw on the second entry because only one
	 * entry may be zero or above.
	 */
	private static Map<String, Object> loadUserProductIds(final DWFCRUDFacade facade, final BigDecimal userID) throws Exception {
		Map<String, Object> ret;
		Collection result;
		String s_ons;
		
		ret = null;
		result = facade.runCoreFinder(new FinderWrapper(decryptString(""), decryptString("") + ApplicationProfileManager.getInstance().getDescriptionModuleID() + decryptString(""), new Object[] {userID}));
		
		if (!result.isEmpty())
		{
			s_ons = ((DynamicVO)(result.iterator().next())).asString(decryptString(""));
			
			if (s_ons != null)
			{
				int sasDiferente2;
				String[] ons;
				
				sasDiferente2 = 0;
				ons = s_ons.split(decryptString(""));
				ret = new HashMap<>();
				
				for (int i = 0; (i < ons.length); i++) 
				{
					if (Integer.parseInt(ons[i]) >= 0) {
						sasDiferente2++;
					}
					
					if (sasDiferente2 > 1) {
						throw new Exception(decryptString(""));
					}
					
					ret.put(ons[i], null);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Outcome of verificarAcessoTela; the fields are package-private and written directly by this
	 * class.
	 */
	public static class SasValidateInfo
	{
		boolean isAccess;
		boolean isValidatedSession;
		
		/**
		 * Defaults to access allowed with the session not validated.
		 */
		SasValidateInfo() {
			this.isAccess = true;
			this.isValidatedSession = false;
		}

		SasValidateInfo(boolean isAccess) {
			this();
			this.isAccess = isAccess;
		}
		
		/**
		 * Shared instances: changing a field on one would affect every caller that receives it.
		 */
		static final SasValidateInfo ACCESS_TRUE = new SasValidateInfo(true);
		static final SasValidateInfo ACCESS_FALSE = new SasValidateInfo(false);
	}
	
	/**
	 * checkAccessPage de um launcher; no DynaformLauncher vale a tela da entidade, como no FlexLauncher.
	 */
	public static void checkAccessPage(String resource, String resourceID, String paramCtrl, String entityName) throws Exception
	{
		// Calls the three-argument check with resource as the resource ID, resourceID as the
		// access profile and paramCtrl as the open type.
		if (StringUtils.isNotEmpty(entityName) && resource.startsWith("DynaformLauncher."))
			resource = "${dynaform:" + entityName + "}";
		
		checkAccessPage(resource, resourceID, paramCtrl);
	}
	
	/**
	 * Pagina HTML com a mensagem de erro; acentos como entidades, pois o chamador nao informa o charset.
	 */
	public static String buildHtmlErrorSAS(String erro)
	{
		Element html = new Element("html");
		html.addContent(new Element("head").addContent(new Element("title").setText("Erro")));
		html.addContent(new Element("body").addContent(new Element("h3").setText(erro)));
		
		// US-ASCII output makes JDOM write non-ASCII characters as character references. The
		// declaration is left out and raw format adds no indentation.
		return new XMLOutputter(Format.getRawFormat().setOmitDeclaration(true).setEncoding("US-ASCII")).outputString(html);
	}
	
	/**
	 * Arquivo do launcher: /html5 (ou /flex)/<pacote>/launcher/<nome>, senao /html5/launcher/<nome>; null se nao existe.
	 */
	public static InputStream getAppFileAsStream(HttpServletRequest request, String fileName, boolean html5)
	{
		ServletContext context = request.getSession().getServletContext();
		String pasta = html5 ? "/html5/" : "/flex/";
		// The package is the text before the first dot, so "abc.def.xml" is looked for at
		// "/html5/abc/launcher/abc.def.xml", while a name with no dot uses the whole name.
		InputStream is = context.getResourceAsStream(pasta + fileName.split("\\.")[0] + "/launcher/" + fileName);
		
		return is != null ? is : context.getResourceAsStream(pasta + "launcher/" + fileName);
	}
	
	/**
	 * Com utf8 o JSON vai como esta (pagina em UTF-8); sem ele, como no de tres argumentos.
	 */
	public static void addConfigurationAsJson(String resourceName, JsonElement json, Element includeElem, boolean utf8)
	{
		// A null json adds nothing on either path.
		if (!utf8)
			addConfigurationAsJson(resourceName, json, includeElem);
		else if (json != null)
			includeElem.addContent(buildInputHidden(resourceName, json.toString()));
	}
}
