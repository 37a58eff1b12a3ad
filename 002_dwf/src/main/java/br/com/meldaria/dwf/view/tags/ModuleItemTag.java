/*
 * Prints one page-scope attribute, named by the propriedade tag attribute, into the JSP output.
 * The names it can read include those ModuleManagerTag.setProperty stores, such as name or icone.
 */
package br.com.meldaria.dwf.view.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ModuleItemTag extends TagSupport {

	public static final String MODULES_CONTEXT_NAME = "contextoModulesTag";
	public String propriedade;

	/**
	 * Seta a propriedade.
	 * 
	 * @param propriedade
	 *            A propriedade a ser setada.
	 */
	public void setPropriedade(String propriedade) {
		this.propriedade = propriedade;
	}

	/**
	 * Retorna a propriedade.
	 * 
	 * @return Returns the propriedade.
	 */
	public String getPropriedade() {
		return propriedade;
	}

	public int doStartTag() throws JspException {

		JspWriter writer = pageContext.getOut();
		// A null or empty propriedade fails before anything is written. A missing attribute is
		// still printed, as the text "null", because JspWriter.print(Object) goes through
		// String.valueOf.
		if (this.propriedade == null || this.propriedade.length() == 0) {
			throw new JspException("Propriedade requerida não informada.");
		}

		try {
			writer.print(this.pageContext.getAttribute(propriedade));
		} catch (IOException e) {
			throw new JspException(e.getMessage());
		}
		// The tag has no body to evaluate.
		return SKIP_BODY;
	}

}
