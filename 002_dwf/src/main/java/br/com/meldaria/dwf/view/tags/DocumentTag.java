/*
 * Document-level tag that renders through a DocumentWidget and carries layout attributes for
 * alignment, size and title, plus a login-screen flag.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.DocumentWidget;

public class DocumentTag extends AbstractTag {

	private String align;
	private String height;
	private Boolean telaLogin;
	/**
	 * Default page title, used when the JSP sets none.
	 */
	private String title = "Exemplo Gestão de Negócios";
	private String valign;
	private String width;

	public void setAlign(String align) {
		this.align = align;
	}

	public String getAlign() {
		return align;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getHeight() {
		return height;
	}

	public void setTelaLogin(Boolean telaLogin) {
		this.telaLogin = telaLogin;
	}

	public Boolean getTelaLogin() {
		return telaLogin;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setValign(String valign) {
		this.valign = valign;
	}

	public String getValign() {
		return valign;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getWidth() {
		return width;
	}

	protected AbstractWidget getDefaultWidGet() {
		return new DocumentWidget();
	}

	// ### JSP

	protected void beforeFlush() {
		// Before flushing, an openTela request parameter, when present, is stored in the session
		// as telaAtiva. A request without it leaves any earlier session value untouched.
		String tela = pageContext.getRequest().getParameter("openTela");
		if (tela != null) {
			pageContext.getSession().setAttribute("telaAtiva", tela);
		}
	}

}
