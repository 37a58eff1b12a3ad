/*
 * Expression-field tag that creates its own DocumentTag, makes it this tag's parent and drives its
 * lifecycle around its own.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ExpressionCampoWidget;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;

public class ExpressionCampoTag extends AbstractTag {

	private DocumentTag document;

	public int doEndTag() throws JspException {
		super.doEndTag();
		document.doEndTag();
		return EVAL_PAGE;
	}

	/**
	 * The document is started before this tag and ended after it, so the document's output
	 * encloses this widget. doStartTag must run first, because doEndTag uses the document it
	 * creates.
	 */
	public int doStartTag() throws JspException {
		document = new DocumentTag();
		document.setPageContext(pageContext);
		document.setShowBody(Boolean.TRUE);
		document.setIsChild(Boolean.TRUE);
		document.setIdentificador(new BigDecimal(-50));
		setParent(document);
		document.doStartTag();
		super.doStartTag();
		return EVAL_BODY_INCLUDE;
	}

	protected AbstractWidget getDefaultWidGet() {
		return new ExpressionCampoWidget();
	}

}
