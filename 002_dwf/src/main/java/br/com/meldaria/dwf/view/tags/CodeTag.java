/*
 * Captures the tag body as text for a CodeWidget. doStartTag installs a fresh widget, fills its
 * properties and asks for a buffered body. doAfterBody installs another fresh widget and fills it
 * again. When there is body content, it stores the buffered text as the codeBody property.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.CodeWidget;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

public class CodeTag extends AbstractTag {

	public int doAfterBody() throws JspException {
		CodeWidget codeWidget = new CodeWidget();
		setWidget( codeWidget );
		populateProperties();
		BodyContent bodyContent = this.getBodyContent();
		if ( bodyContent == null )
			return EVAL_BODY_INCLUDE;
		else {
			codeWidget.setProperty( "codeBody", getBodyContent().getString() );
			return EVAL_BODY_INCLUDE;
		}
	}

	public int doStartTag() throws JspException {
		CodeWidget codeWidget = new CodeWidget();
		setWidget( codeWidget );
		populateProperties();
		return EVAL_BODY_BUFFERED;
	}

	protected AbstractWidget getDefaultWidGet() {
		return null;
	}
}
