/*
 * JSP tag for a configuration screen rendered through ConfigScreenWidget. It wraps itself in a
 * child DocumentTag with identifier -50, started before and ended after the base tag.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ConfigScreenWidget;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;

public class ConfigScreenTag extends AbstractTag {

	private DocumentTag document;
		
	public int doEndTag() throws JspException {
		super.doEndTag();
		this.document.doEndTag();

		return EVAL_PAGE;
	}

	/**
	 * setParent comes before super.doStartTag, so the base tag starts with the document already as
	 * its parent.
	 */
	public int doStartTag() throws JspException {
		document = new DocumentTag();
		document.setPageContext( pageContext );
		document.setShowBody( Boolean.TRUE );
		document.setIsChild( Boolean.TRUE );
		document.setIdentificador( new BigDecimal( -50 ) );
		setParent( document );
		document.doStartTag();

		super.doStartTag();

		return EVAL_BODY_INCLUDE;
	}

	protected AbstractWidget getDefaultWidGet() {
		return new ConfigScreenWidget();
	}
}
