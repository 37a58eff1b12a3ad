/*
 * Repeats its JSP body once for each module from ModuleMgr that is visible and that the current
 * user may access. doStartTag creates an iterator over the module map and stops at the first
 * eligible module. doAfterBody resumes that same iterator on each later pass, so the iterator
 * field is the state carried across the loop. For each chosen module, the module goes into page
 * scope under MODULES_CONTEXT_NAME, and setProperty adds its display values and URLs.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modulemgr.MGEModule;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ModuleManagerTag extends TagSupport {

	public static final String MODULES_CONTEXT_NAME = "contextoModulesTag";
	private Iterator iterator;
	private Map modules;

	public int doAfterBody() throws JspException {
		// Continues from where the previous pass stopped; hidden or denied modules are passed over
		// without a body pass.
		while (iterator.hasNext()) {
			Object element = iterator.next();
			MGEModule m = (MGEModule) element;
			if (m.isVisible() && hasModuleAcess(m.getName())) {
				this.pageContext.setAttribute(MODULES_CONTEXT_NAME, element);
				this.setProperty(element);
				return EVAL_BODY_AGAIN;
			}
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		this.modules = ModuleMgr.getSingleton().getModules();
		iterator = modules.values().iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			MGEModule m = (MGEModule) element;
			if (m.isVisible() && hasModuleAcess(m.getName())) {
				this.pageContext.setAttribute(MODULES_CONTEXT_NAME, element);
				this.setProperty(element);
				// EVAL_BODY_INCLUDE writes the body straight to the page; when no module is
				// eligible the body is never shown.
				return EVAL_BODY_INCLUDE;
			}
		}

		return SKIP_BODY;

	}

	/**
	 * Seta as propriedades na page Context.
	 * 
	 * @param mod
	 */
	private void setProperty(Object mod) {
		MGEModule mgeMod = (MGEModule) mod;
		String urlInicio = DWRController.urlDecoder(mgeMod.getPaginaInicial());
		// Chooses the separator for appending the session parameter: "/inicio.jsp" gets "?", while
		// "/inicio.jsp?a=1" gets "&".
		String sepIni = urlInicio.indexOf('?') == -1 ? "?" : "&";

			
		String urlInfo = DWRController.urlDecoder(mgeMod.getJspDetalhe());
		String sepInf = urlInfo.indexOf('?') == -1 ? "?" : "&";
		
		// Passes this session's id to the module's pages as the mgeSession query parameter.
		String mgeSession = "mgeSession="+pageContext.getSession().getId();
		pageContext.setAttribute("contextName", mgeMod.getContextName());
		pageContext.setAttribute("description", mgeMod.getDescription());
		pageContext.setAttribute("icone", mgeMod.getIcone());

		pageContext.setAttribute("jspDetalhe",urlInfo+sepInf+mgeSession+"&module="+mgeMod.getName());
		pageContext.setAttribute("name", mgeMod.getName());
		pageContext.setAttribute("paginaInicial",urlInicio+sepIni+mgeSession);

	}

	private boolean hasModuleAcess(String moduleId) {
		try {
			// The file is looked up and read again on every call, so each module check sees the
			// file's current contents.
			File f = new File(System.getProperty("user.home"), "mge-acesso.properties");
			if (!f.exists()) {
				// Without the file, every module is allowed.
				return true;
			}
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				prop.load(in);
			}
			String alowedUsers = StringUtils.getEmptyAsNull(prop.getProperty(moduleId));
			// A module with no entry, or an empty one, is also allowed.
			if (alowedUsers == null) {
				return true;
			}
			List allowedUserIds = ListBuilder.buildNumericListFromParameter(alowedUsers);
			AuthenticationInfo authenticationInfo = Facade.getMgeFrontFacade().getAuthenticationInfo();
			// Otherwise access is granted only when the current user's id is in the numeric list
			// parsed from the module's entry.
			return allowedUserIds.contains(authenticationInfo.getUserID());
		} catch (Exception e) {
			// Any failure, in reading the file, parsing the list or getting the authentication
			// info, becomes an unchecked IllegalStateException with the original exception as
			// cause.
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}

	}

}
