/*
 * Places a wizard widget inside its own child DocumentTag. doStartTag creates the document with
 * the wizard identifier, makes it this tag's parent and opens it before this tag, and doEndTag
 * closes them in reverse order. The five button labels default to fixed Portuguese texts that
 * attributes can replace.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Constants;
import br.com.meldaria.dwf.view.widget.WizardWidget;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class WizardTag extends AbstractTag
{
	/**
	 * Replaced in every doStartTag, so a value given through setDocument beforehand is not kept.
	 */
	private DocumentTag document;
	
	private String lblBtnAnterior;
	private String lblBtnCancel;
	private String lblBtnConcluir;
	private String lblBtnFinalizar;
	private String lblBtnProximo;
	
	public WizardTag() 
	{
		super();
		lblBtnCancel = "Cancelar";
		lblBtnAnterior = "Anterior";
		lblBtnProximo = "Próximo";
		lblBtnFinalizar = "Finalizar";
		lblBtnConcluir = "Concluir";
	}
	
	public void setDocument(DocumentTag document)
	{
		this.document = document;
	}
	
	public DocumentTag getDocument()
	{
		return document;
	}
	
	public void setLblBtnAnterior(String lblBtnAnterior)
	{
		this.lblBtnAnterior = lblBtnAnterior;
	}
	
	public String getLblBtnAnterior()
	{
		return lblBtnAnterior;
	}
	
	public void setLblBtnCancel(String lblBtnCancel)
	{
		this.lblBtnCancel = lblBtnCancel;
	}
	
	public String getLblBtnCancel()
	{
		return lblBtnCancel;
	}
	
	public void setLblBtnConcluir(String lblBtnConcluir)
	{
		this.lblBtnConcluir = lblBtnConcluir;
	}
	
	public String getLblBtnConcluir()
	{
		return lblBtnConcluir;
	}
	
	public void setLblBtnFinalizar(String lblBtnFinalizar)
	{
		this.lblBtnFinalizar = lblBtnFinalizar;
	}
	
	public String getLblBtnFinalizar()
	{
		return lblBtnFinalizar;
	}
	
	public void setLblBtnProximo(String lblBtnProximo)
	{
		this.lblBtnProximo = lblBtnProximo;
	}
	
	public String getLblBtnProximo()
	{
		return lblBtnProximo;
	}
	
	public int doEndTag() throws JspException
	{
        // This tag is closed before its enclosing document, mirroring the opening order.
        super.doEndTag();
		document.doEndTag();
		return Tag.EVAL_PAGE;
	}

	public int doStartTag() throws JspException
	{
		document = new DocumentTag();
		document.setPageContext(pageContext);
		document.setShowBody(Boolean.TRUE);
		document.setIsChild(Boolean.TRUE);
		document.setIdentificador(Constants.ID_WIZARD);
		// The parent is set before super.doStartTag runs, so this tag starts with the document as
		// its parent.
		setParent(document);
		document.doStartTag();

        // The result of super.doStartTag is not used; the body is always included.
        super.doStartTag();
		
		return Tag.EVAL_BODY_INCLUDE;
	}
    protected AbstractWidget getDefaultWidGet() {
        return new WizardWidget();
    }
}
