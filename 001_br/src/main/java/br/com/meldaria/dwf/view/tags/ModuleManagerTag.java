/*
 * Iterates over the modules known to ModuleMgr and evaluates the tag body once for each module
 * that is visible and that the current user may access. doStartTag opens the iteration stored in
 * the iterator field and doAfterBody continues it, so both share that state. Before each body
 * pass, the module and several of its properties are published as page attributes. Access is
 * decided by an optional properties file in the user's home directory that maps module names to
 * allowed user IDs.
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

/**
 * Tag de suporte para gerenciamento dos modulos na aplicação
 * 
 */
public class ModuleManagerTag extends TagSupport {
    /** Nome de contexto do bean */
    public static final String MODULES_CONTEXT_NAME = "contextoModulesTag";

    /**
     * Os modulos carregados pelo container
     */
    private Map modules;

    /**
     * Iterador dos modulos
     */
    private Iterator iterator;

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doAfterBody()
     */
    public int doAfterBody() throws JspException {
        Object element;
        MGEModule m;

        // Resumes from where the previous pass stopped. Modules that are hidden or not allowed are
        // skipped without a body pass, and SKIP_BODY ends the loop once none remain.
        while (iterator.hasNext()) {
            if ((m = (MGEModule) (element = iterator.next())).isVisible()
                    && (hasModuleAcess(m.getName()))) {
                pageContext.setAttribute(MODULES_CONTEXT_NAME, element);
                setProperty(element);
                return EVAL_BODY_AGAIN;
            }
        }
        return SKIP_BODY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        Object element;
        MGEModule m;

        modules = ModuleMgr.getSingleton().getModules();
        iterator = modules.values().iterator();

        while (iterator.hasNext()) {
            if ((m = (MGEModule) (element = iterator.next())).isVisible()
                    && (hasModuleAcess(m.getName()))) {
                pageContext.setAttribute(MODULES_CONTEXT_NAME, element);
                setProperty(element);
                return EVAL_BODY_INCLUDE;
            }
        }

        // If no module is both visible and allowed, the body is not evaluated at all.
        return SKIP_BODY;
    }

    /**
     * @param mod
     */
    private void setProperty(Object mod) {
        MGEModule mgeMod = (MGEModule) mod;

        String urlInicio = DWRController.urlDecoder(mgeMod.getPaginaInicial());
        // Chooses the query separator for appending the session id: 'inicio.jsp' becomes
        // 'inicio.jsp?mgeSession=ABC', while 'inicio.jsp?a=1' becomes
        // 'inicio.jsp?a=1&mgeSession=ABC'.
        String sepIni = urlInicio.indexOf('?') == -1 ? "?" : "&";
        String urlInfo = DWRController.urlDecoder(mgeMod.getJspDetalhe());
        String sepInf = urlInfo.indexOf('?') == -1 ? "?" : "&";
        String mgeSession = "mgeSession=" + pageContext.getSession().getId();

        pageContext.setAttribute("contextName", mgeMod.getContextName());
        pageContext.setAttribute("description", mgeMod.getDescription());
        pageContext.setAttribute("icone", mgeMod.getIcone());
        // The detail URL also carries the module name, for example
        // 'detalhe.jsp?mgeSession=ABC&module=vendas'.
        pageContext.setAttribute("jspDetalhe", urlInfo + sepInf + mgeSession
                + "&module=" + mgeMod.getName());
        pageContext.setAttribute("name", mgeMod.getName());
        pageContext.setAttribute("paginaInicial", urlInicio + sepIni
                + mgeSession);
    }
    
    private boolean hasModuleAcess(String moduleId) {
        Properties prop;
        String alowedUsers;
        List allowedUserIds;
        AuthenticationInfo authenticationInfo;
        try {
            File f = new File(System.getProperty("user.home"),
                    "mge-acesso.properties");
            // The file is read again on each check. Without the file, or without an entry for the
            // module, every user has access.
            if (!f.exists()) return true;
            prop = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                prop.load(in);
            }
            alowedUsers = StringUtils.getEmptyAsNull(prop
                    .getProperty(moduleId));
            if (alowedUsers == null) return true;
            // The property value is parsed by ListBuilder into numeric IDs and compared with the
            // logged-in user's ID through contains, which uses equals, so the ID types must match
            // for a user to be allowed.
            allowedUserIds = ListBuilder.buildNumericListFromParameter(alowedUsers);
            authenticationInfo = Facade
                    .getMgeFrontFacade().getAuthenticationInfo();
            return allowedUserIds.contains(authenticationInfo.getUserID());
        } catch (Exception e) {
            // Any failure, such as an unreadable file, is rethrown unchecked with the original
            // exception as its cause, which aborts the tag.
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }
}
