/*
 * JSP tag for a password-change form. doStartTag creates a child DocumentTag with identifier
 * -7800, makes it this tag's parent and starts it before the base tag starts. doEndTag ends the
 * base tag first and the document last, so the document's start and end bracket the widget's own.
 * Labels default to Portuguese text and can be overridden through tag attributes, and the widget
 * is AlterarSenhaWidget.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.AlterarSenhaWidget;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class AlterarSenhaTag extends AbstractTag {
    /**
     * Replaced by a new DocumentTag in every doStartTag, so a value given through setDocument does
     * not survive, and doEndTag relies on it being set.
     */
    private DocumentTag document;

    private String lblAlterarSenha = "Alterar Senha";

    private String lblCancelar = "Cancelar";

    private String lblSenhaAntiga = "Senha Antiga";

    private String lblNovaSenha = "Nova Senha";

    private String lblRepeteSenha = "Repete Senha";

    public void setDocument( DocumentTag document ) {
        this.document = document;
    }

    public DocumentTag getDocument() {
        return document;
    }

    public void setLblAlterarSenha( String lblAlterarSenha ) {
        this.lblAlterarSenha = lblAlterarSenha;
    }

    public String getLblAlterarSenha() {
        return lblAlterarSenha;
    }

    public void setLblCancelar( String lblCancelar ) {
        this.lblCancelar = lblCancelar;
    }

    public String getLblCancelar() {
        return lblCancelar;
    }

    public void setLblSenhaAntiga( String lblSenhaAntiga ) {
        this.lblSenhaAntiga = lblSenhaAntiga;
    }

    public String getLblSenhaAntiga() {
        return lblSenhaAntiga;
    }

    public void setLblNovaSenha( String lblNovaSenha ) {
        this.lblNovaSenha = lblNovaSenha;
    }

    public String getLblNovaSenha() {
        return lblNovaSenha;
    }

    public void setLblRepeteSenha( String lblRepeteSenha ) {
        this.lblRepeteSenha = lblRepeteSenha;
    }

    public String getLblRepeteSenha() {
        return lblRepeteSenha;
    }

    @Override
    public int doEndTag() throws JspException {
        // Ends in the reverse order of doStartTag: base tag first, then the document.
        super.doEndTag();
        this.document.doEndTag();

        return Tag.EVAL_PAGE;
    }

    @Override
    public int doStartTag() throws JspException {
        // The parent is set before super.doStartTag runs, so the base tag already sees the
        // document as its parent.
        document = new DocumentTag();
        document.setPageContext( pageContext );
        document.setShowBody( Boolean.TRUE );
        document.setIsChild( Boolean.TRUE );
        document.setIdentificador( new BigDecimal( "-7800" ) );
        setParent( document );
        document.doStartTag();

        super.doStartTag();

        // EVAL_BODY_INCLUDE evaluates the body straight into the page without buffering.
        return Tag.EVAL_BODY_INCLUDE;
    }

    @Override
    protected AbstractWidget getDefaultWidGet() {
        return new AlterarSenhaWidget();
    }
}
