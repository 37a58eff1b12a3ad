/*
 * Form tag that renders in two widget passes: a FormWidget when the tag opens, then a CodeWidget
 * holding the evaluated body.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.CodeWidget;
import br.com.meldaria.dwf.view.widget.FormWidget;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

public class FormTag extends AbstractTag {

	public String action;
	public String enctype;
	public String inLineStyle;
	public String method;
	public String onreset;
	public String onsubmit;
	public String styleClass;
	public String target;

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setEnctype(String enctype) {
		this.enctype = enctype;
	}

	public String getEnctype() {
		return enctype;
	}

	public void setInLineStyle(String inLineStyle) {
		this.inLineStyle = inLineStyle;
	}

	public String getInLineStyle() {
		return inLineStyle;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setOnreset(String onreset) {
		this.onreset = onreset;
	}

	public String getOnreset() {
		return onreset;
	}

	public void setOnsubmit(String onsubmit) {
		this.onsubmit = onsubmit;
	}

	public String getOnsubmit() {
		return onsubmit;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	// #### RENDER

	public int doAfterBody() throws JspException {

		// Runs once the body has been evaluated into the buffer. It replaces the widget with a
		// CodeWidget and populates properties; when a BodyContent exists, its text becomes the
		// codeBody property, otherwise codeBody is left unset.
		CodeWidget codeWidget = new CodeWidget();
		setWidget(codeWidget);
		populateProperties();

		BodyContent bodyContent = getBodyContent();

		if (bodyContent != null) {
			codeWidget.setProperty("codeBody", getBodyContent().getString());
		}

		return EVAL_BODY_INCLUDE;

	}

	/**
	 * Installs a FormWidget and populates properties. EVAL_BODY_BUFFERED makes the container
	 * capture the body into a BodyContent, which doAfterBody then reads instead of the body being
	 * written straight out.
	 */
	public int doStartTag() throws JspException {

		FormWidget formWidget = new FormWidget();
		setWidget(formWidget);
		populateProperties();

		return EVAL_BODY_BUFFERED;

	}

	/**
	 * Returns null because both lifecycle methods install their widget explicitly through
	 * setWidget.
	 */
	protected AbstractWidget getDefaultWidGet() {
		return null;
	}

}
