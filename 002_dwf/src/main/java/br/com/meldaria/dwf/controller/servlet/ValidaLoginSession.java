/*
 * Decides whether a request may proceed, using the URL configuration of the MGE module tied to the
 * servlet context. validaSessaoDwr judges only "/dwr" requests, and validaSessaoHttp judges only
 * the others; each one passes the requests the other handles. Both return false when no module is
 * found. A URL or command that is not configured, or one marked as needing authentication, passes
 * only if testMgeFrontFacade accepts the session.
 */
package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.modulemgr.MGEModule;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.modulemgr.UrlConfig;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ValidaLoginSession {
	
	/**
	 * The module is looked up by "/" plus the servlet context's display name; the result may be
	 * null.
	 */
	public static MGEModule getMgeModule(HttpServletRequest req) {
		return ModuleMgr.getSingleton().getModuleByContext("/"+ req.getSession().getServletContext().getServletContextName());
	}

	/**
	 * For "/dwr" the path info must match a configured ajax URL. The action name is then taken
	 * from the request body and matched against that URL's commands. An unmatched URL or command
	 * falls back to the session test.
	 */
	public static boolean validaSessaoDwr(HttpServletRequest request) {
		MGEModule mgeModule = getMgeModule(request);

		if (mgeModule == null) {
			return false;
		}

		UrlConfig urlConfig = mgeModule.getUrlConfig();

		String path = request.getServletPath();
		boolean isAjaxUrl = "/dwr".equals(path);

		if (!isAjaxUrl) {
			return true;
		} else {
			String pathInfo = request.getPathInfo();
			Collection dwrUrls = urlConfig.getAjaxUrls();

			UrlConfig.AjaxUrl ajaxUrl = null;
			for (Iterator iter = dwrUrls.iterator(); iter.hasNext();) {
				UrlConfig.AjaxUrl element = (UrlConfig.AjaxUrl) iter.next();
				if (element.getPath().equals(pathInfo)) {
					ajaxUrl = element;
					break;
				}
			}

			if (ajaxUrl != null) {
				try {
					// If this reset throws IOException, the request is denied.
					request.getInputStream().reset();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				String dwfCommand= extraiAcaoPost(request);

				UrlConfig.AjaxDwfCommand ajaxDwfCommand = null;
				Collection dwfCommands = ajaxUrl.getDwfCommands();

				for (Iterator iter = dwfCommands.iterator(); iter.hasNext();) {
					UrlConfig.AjaxDwfCommand element = (UrlConfig.AjaxDwfCommand) iter.next();
					// A null action name matches no command, so the request falls to the session
					// test.
					if (dwfCommand != null && dwfCommand.equals(element.getName())) {
						ajaxDwfCommand = element;
						break;
					}
				}
				if (ajaxDwfCommand != null) {
					if (ajaxDwfCommand.isAuthRequired()) {
						if (testMgeFrontFacade(request.getSession())) {
							return true;
						} else {
							return false;
						}
					} else {
						return true;
					}
				} else {
					return testMgeFrontFacade(request.getSession());
				}
			} else {
				return testMgeFrontFacade(request.getSession());
			}

		}

	}
	
	/**
	 * The servlet path must equal a configured HTTP URL path exactly; an unmatched path needs a
	 * valid session.
	 */
	public static boolean validaSessaoHttp(HttpServletRequest request) {
		
		MGEModule mgeModule = getMgeModule(request);

		if (mgeModule == null) {
			return false;
		}

		UrlConfig urlConfig = mgeModule.getUrlConfig();

		String path = request.getServletPath();
		boolean isAjaxUrl = "/dwr".equals(path);

		if (isAjaxUrl) {
			return true;
		} else {
			Collection httpUrls = urlConfig.getHttpUrls();

			UrlConfig.HttpUrl httpUrl = null;
			for (Iterator iter = httpUrls.iterator(); iter.hasNext();) {
				UrlConfig.HttpUrl element = (UrlConfig.HttpUrl) iter.next();
				if (element.getPath().equals(path)) {
					httpUrl = element;
					break;
				}
			}

			if (httpUrl != null) {
				if (httpUrl.isAuthRequired()) {
					if (testMgeFrontFacade(request.getSession())) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				return testMgeFrontFacade(request.getSession());
			}
		}
	}
	
	/**
	 * Reads the body line by line, keeps the last line containing "c0-param", and stores every
	 * other key=value line in a map. The regex takes the text after "acao:reference:" up to the
	 * next "," or "}". That text is the name of another body line, and the part of that line's
	 * value after its first ":" is the action. Example:
	 * "c0-param0=Object_Object:{acao:reference:c0-e1}" and "c0-e1=string:salvar" give "salvar".
	 */
	private static String extraiAcaoPost(HttpServletRequest request){

		
		String acao = null;
		Map param = new HashMap();
		String paramLine = "";
        StringBuffer buffer = new StringBuffer();
        String key, value;

        try{

	        InputStream inputStream = request.getInputStream();
	
			// The mark at the start and the reset after reading let the body be read again; the
			// mark holds for 2048 bytes.
			inputStream.mark(2048);
	
			BufferedReader in = request.getReader();
	
			String line;
			
			while ((line = in.readLine()) != null) {
	
				buffer.append(line).append('\n');
				if (line.indexOf("c0-param") >= 0) {
					paramLine = line;
				} else if (line.indexOf("=") >= 0) {
					int pos = line.indexOf("=");
					key = line.substring(0, pos);
					value = line.substring(pos + 1);
					param.put(key, value);
				}
	
			}
	
			buffer.append('\n');
	
			inputStream.reset();

			// Returns null when there is no "c0-param" line; the same happens when the regex finds
			// no match or an IOException occurs.
			if (StringUtils.getEmptyAsNull(paramLine) == null) {
				return acao;
			}
			
			Pattern pattern = Pattern.compile("(?<=acao:reference:).*?(?=[,}])");
			Matcher matcher = null;
			String nomeParAcao = null;
			
			matcher = pattern.matcher(paramLine);
			if (matcher.find()) {
				nomeParAcao = matcher.group();
				acao = (String) param.get(nomeParAcao);
				if (acao != null) {
					int pos = acao.indexOf(":");
					acao = acao.substring(pos + 1);
				}
			}
			
        } catch (IOException e) {

        	e.printStackTrace();

        }

        return acao;

	}
	
	/**
	 * The session is valid exactly when Facade.getMgeFrontFacade(session) returns without
	 * throwing; the returned value itself is not checked.
	 */
	private static boolean testMgeFrontFacade(HttpSession session) {
		boolean isValid = false;
		try{
			Facade.getMgeFrontFacade(session);
			isValid = true;
		}catch(Exception e){
			isValid = false;
		}
		
		return isValid;
		
	}




}
