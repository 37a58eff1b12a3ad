/*
 * JSP tag for a modem settings form, with port, baud rate, PIN, a test phone number and confirm
 * and test buttons. Like the other document-wrapped tags, doStartTag creates a child DocumentTag,
 * here with identifier -9456, makes it the parent and starts it before the base tag. doEndTag ends
 * the base tag and then the document. Labels default to Portuguese text and can be overridden by
 * tag attributes, and the widget is ConfigModemWidget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ConfigModemWidget;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;

public class ConfigModemTag extends AbstractTag {

	/**
	 * Recreated in each doStartTag, so setDocument has no lasting effect, and doEndTag needs it
	 * non-null.
	 */
	private DocumentTag document;

	private String lblPorta = "Porta COM";

	private String lblBaud = "Baud Rate";

	private String lblPin = "PIN";

	private String lblConfirmar = "Confirmar";
	
	/**
	 * Default label text; the number inside is only an example format shown to the user.
	 */
	private String lblCel = "Celular para teste (ex.: +550000000000)";
	
	private String lblTest = "Testar";


	public void setDocument( DocumentTag document ) {
		this.document = document;
	}

	public DocumentTag getDocument() {
		return document;
	}

	public void setLblPorta( String lblPorta ) {
		this.lblPorta = lblPorta;
	}

	public String getLblPorta() {
		return lblPorta;
	}

	public void setLblBaud( String lblBaud ) {
		this.lblBaud = lblBaud;
	}

	public String getLblBaud() {
		return lblBaud;
	}

	public void setLblPin( String lblPin ) {
		this.lblPin = lblPin;
	}

	public String getLblPin() {
		return lblPin;
	}

	public void setLblConfirmar( String lblConfirmar ) {
		this.lblConfirmar = lblConfirmar;
	}

	public String getLblConfirmar() {
		return lblConfirmar;
	}
	
	
	public String getLblCel() {
		return lblCel;
	}

	
	public void setLblCel(String lblCel) {
		this.lblCel = lblCel;
	}

	
	public String getLblTest() {
		return lblTest;
	}

	
	public void setLblTest(String lblTest) {
		this.lblTest = lblTest;
	}

	public int doEndTag() throws JspException {
		// The base tag is ended before the document it sits in.
		super.doEndTag();
		this.document.doEndTag();

		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		document = new DocumentTag();
		document.setPageContext( pageContext );
		document.setShowBody( Boolean.TRUE );
		document.setIsChild( Boolean.TRUE );
		document.setIdentificador( new BigDecimal( "-9456" ) );
		// The parent link is in place before either doStartTag runs, so the base tag starts
		// already inside the document.
		setParent( document );
		document.doStartTag();
		super.doStartTag();

		return EVAL_BODY_INCLUDE;
	}

	protected AbstractWidget getDefaultWidGet() {
		return new ConfigModemWidget();
	}
}
