package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ReportScreenWidget;

import java.math.BigDecimal;

import javax.servlet.jsp.JspException;

/**
 *         <br>Classe para montagem de relatórios dentro de um document próprio.</br>
 */
public class ReportScreenTag extends AbstractTag {
	
	private DocumentTag document;
	
	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		// Closes the report widget first, then the document opened around it in doStartTag.
		super.doEndTag();
		this.document.doEndTag();
		return EVAL_PAGE;
	}

	/**
	 * @see br.com.meldaria.dwf.view.AbstractTag#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		
		// Each report gets its own document with the fixed value -300, used as both the numeric
		// identificador and the id.
		this.document = new DocumentTag();
		document.setPageContext(pageContext);
		String id = "-300";
		document.setIdentificador(new BigDecimal(id));
		document.setId(id);
		// o document criado aqui passa a ser a tag pai
		this.setParent(document);
		// The document is started before super.doStartTag, so the report widget opens inside it.
		document.doStartTag();
		super.doStartTag();

		return EVAL_BODY_INCLUDE;
	}

	/**
	 * @see br.com.meldaria.dwf.view.AbstractTag#getDefaultWidGet()
	 */
	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new ReportScreenWidget();
	}
}
