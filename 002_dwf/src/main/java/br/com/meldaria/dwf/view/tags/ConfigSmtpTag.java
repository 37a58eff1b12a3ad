/*
 * Renders an SMTP configuration form as a self-contained page. On start the tag builds its own
 * DocumentTag, makes it its parent and opens it, then lets the base tag render a ConfigSmtpWidget.
 * On end it closes the base tag first and the document last. The labels for server, sender, port,
 * connection type, user, password, test recipient and the two buttons have defaults that page
 * attributes can replace through the setters.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ConfigSmtpWidget;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ConfigSmtpTag extends AbstractTag {
	/**
	 * Created anew on every doStartTag, so a document passed to setDocument before the tag starts
	 * is replaced.
	 */
	private DocumentTag document;
	private String lblServ;
	private String lblRem = "Remetente";
	private String lblPort;
	private String lblType;
	private String lblUsr;
	private String lblPw;
	private String lblBtnSave;
	private String lblTo;
	private String lblBtnTest;

	/**
	 * Sets the default labels; lblRem takes its default from its field initializer instead.
	 */
	public ConfigSmtpTag() {
		this.lblServ = "Servidor SMTP";
		this.lblPort = "Porta";
		this.lblType = "Tipo de conexão";
		this.lblUsr = "Usuário";
		this.lblPw = "Senha";
		this.lblBtnSave = "Confirmar";
		this.lblTo = "Destinatário para teste";
		this.lblBtnTest = "Testar";
	}

	public void setDocument(DocumentTag document) {
		this.document = document;
	}

	public DocumentTag getDocument() {
		return document;
	}

	public String getLblBtnSave() {
		return this.lblBtnSave;
	}

	public void setLblBtnSave(String lblBtnSave) {
		this.lblBtnSave = lblBtnSave;
	}

	public String getLblPort() {
		return this.lblPort;
	}

	public void setLblPort(String lblPort) {
		this.lblPort = lblPort;
	}

	public String getLblPw() {
		return this.lblPw;
	}

	public void setLblPw(String lblPw) {
		this.lblPw = lblPw;
	}

	public String getLblServ() {
		return this.lblServ;
	}

	public void setLblServ(String lblServ) {
		this.lblServ = lblServ;
	}

	public String getLblRem() {
		return this.lblRem;
	}

	public void setLblRem(String lblRem) {
		this.lblRem = lblRem;
	}

	public String getLblType() {
		return this.lblType;
	}

	public void setLblType(String lblType) {
		this.lblType = lblType;
	}

	public String getLblUsr() {
		return this.lblUsr;
	}

	public void setLblUsr(String lblUsr) {
		this.lblUsr = lblUsr;
	}

	public String getLblTo() {
		return this.lblTo;
	}

	public void setLblTo(String lblTo) {
		this.lblTo = lblTo;
	}

	public String getLblBtnTest() {
		return this.lblBtnTest;
	}

	public void setLblBtnTest(String lblBtnTest) {
		this.lblBtnTest = lblBtnTest;
	}

	@Override
	public int doEndTag() throws JspException {
		// Closing runs in the reverse of the opening order in doStartTag: the base tag first, then
		// the wrapping document.
		super.doEndTag();
		this.document.doEndTag();
		return TagSupport.EVAL_PAGE;
	}

	@Override
	public int doStartTag() throws JspException {
		// The document's flags and identifier are set before its doStartTag runs. It is started
		// before super.doStartTag, so it opens ahead of the widget.
		this.document = new DocumentTag();
		this.document.setPageContext(this.pageContext);
		this.document.setShowBody(Boolean.TRUE);
		this.document.setIsChild(Boolean.TRUE);
		this.document.setIdentificador(new BigDecimal("-8456"));
		this.setParent(this.document);
		this.document.doStartTag();
		super.doStartTag();
		return TagSupport.EVAL_BODY_INCLUDE;
	}

	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new ConfigSmtpWidget();
	}

}
