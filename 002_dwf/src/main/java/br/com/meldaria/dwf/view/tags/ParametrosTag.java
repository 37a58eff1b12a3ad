/*
 * Renders the parameter input panel for a report. The parameter descriptions come from a
 * collection stored under parametrosTag in the main session, or in the current session when there
 * is no main session. The steps mirror the filter panel: a child DocumentTag carrying a screen
 * script, a vertical field panel left open for the JSP body, a nested horizontal panel with Ok and
 * Cancelar buttons, and doEndTag closing the panel and then the document.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.ParametroTagBean;
import br.com.meldaria.dwf.controller.servlet.MgeContext;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.Constants;
import br.com.meldaria.dwf.view.DWFTagFactory;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <em>tag para compor o painel parâmetros de relatório</em>
 */
public class ParametrosTag extends BodyTagSupport {

	private DocumentTag document;

	private PainelTag panelTagBotoes;

	private PainelTag panelTagCP;

	private int id = 0;

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		try {
			this.panelTagCP.doEndTag();
			this.document.doEndTag();
		} catch (Exception e) {
			this.writeException(e);
		}
		return EVAL_PAGE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {

		this.initDocument();

		// este é o código da tela
		String idTela = this.pageContext.getRequest().getParameter("idTela");
		String codRel = this.pageContext.getRequest().getParameter("codRel");
		DynamicLog.getLog().info("idTela: " + idTela);
		if (StringUtils.getEmptyAsNull(idTela) == null) {
			throw new JspException("idTela deve ser informado.");
		}

		// Falls back to the current session when no main session is found for the request.
		HttpSession mgeSession = MgeContext.getMainSession(ThreadLocalWrapper.getRequest());

		if (mgeSession == null) {
			mgeSession = ThreadLocalWrapper.getSession();
		}
		try {
			// A missing attribute leaves paramBean null, and the size() call then fails; that
			// failure is wrapped in a JspException.
			Collection paramBean = (Collection) mgeSession.getAttribute("parametrosTag");
			// The script depends only on the number of beans and the report code.
			criaScript(idTela, paramBean.size(), codRel);
			this.document.doStartTag();
			this.panelTagCP.doStartTag();
			criaTags(paramBean);
			return EVAL_BODY_INCLUDE;
		} catch (NumberFormatException e) {
			throw new JspException("id da tela inválido.");
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspException(e);
		}

	}

	/**
	 * buil script for parameter input of report
	 * 
	 * @param tam
	 * @param codRel
	 */
	private String buildScript(int tam, String codRel) {
		StringBuffer js = new StringBuffer();
		// With two parameters and codRel " 15 ", the names are "", "P0", "P1", and the options end
		// with codRel: 15 and idFiltro: 15.
		js.append("screens.addScreen('" + Constants.IDENT_PARAM_TELA + "'");
		js.append(", new Widget.Screen('" + Constants.IDENT_PARAM_TELA + "',");
		js.append(" [\"\",");
		// Names are numbered from P0 to P(tam-1).
		for (int i = 0; i < tam; i++) {
			js.append("\"P").append(Integer.toString(i)).append("\",");
		}
		// Drops the trailing comma left by the last name.
		js.delete(js.length() - 1, js.length());
		if (StringUtils.getEmptyAsNull(codRel) != null) {
			// The code is trimmed and parsed, so only its numeric form reaches the script; a
			// non-numeric code throws NumberFormatException, which doStartTag reports as an
			// invalid screen id.
			String codigoRelatorio = new BigDecimal(codRel.trim()).toString();
			js.append("], {onSend: closeFilterParam, codRel: " + codigoRelatorio + ",paramTela:true, idFiltro:" + codigoRelatorio + " }));");
		} else {
			// Without a report code, idFiltro is null.
			js.append("], {onSend: closeFilterParam, paramTela:true, idFiltro:null}));");
		}
		return js.toString();
	}

	private void criaScript(String codTela, int sizeParam, String codRel) {
		String script = this.buildScript(sizeParam, codRel);
		DynamicLog.getLog().info("scrip>: " + script);
		document.setIdentificador(Constants.IDENT_PARAM_TELA);
		document.setScript(script);
	}

	/**
	 * @param parametros
	 * @throws Exception
	 */
	private void criaTags(Collection parametros) throws Exception {
		Iterator iter = parametros.iterator();
		while (iter.hasNext()) {
			ParametroTagBean paramBean = (ParametroTagBean) iter.next();
			// Each bean's type selects the field tag from the factory, and its label and id are
			// copied onto that tag.
			AbstractTag tagCampo = DWFTagFactory.getSingleton().getTag("CP", paramBean.getType());
			tagCampo.setLabel(paramBean.getLabel());
			tagCampo.setId(paramBean.getId());
			tagCampo.setParent(panelTagCP);
			tagCampo.doStartTag();
			tagCampo.doEndTag();
		}
		// The button panel is nested inside the field panel, after the fields.
		panelTagBotoes.setParent(panelTagCP);
		panelTagBotoes.doStartTag();

		AbstractTag botao = DWFTagFactory.getSingleton().getTag("BT");
		botao.setLabel("Ok");
		// Ok sends the parameter screen with the viewMGEReport action.
		botao.setOnclick("javascript:screens.getScreen('" + Constants.IDENT_PARAM_TELA + "').send('viewMGEReport');");
		botao.setId("botaoFiltroParm");
		botao.setParent(panelTagBotoes);
		botao.doStartTag();
		botao.doEndTag();

		AbstractTag cancel = DWFTagFactory.getSingleton().getTag("BT");
		cancel.setLabel("Cancelar");
		cancel.setId("botaoFiltroCancelar");
		cancel.setOnclick("javascript:$('filterModal').modal.hide()");
		cancel.setParent(panelTagBotoes);
		cancel.doStartTag();
		cancel.doEndTag();
		this.panelTagBotoes.doEndTag();
	}

	/**
	 * Initialize document
	 */
	private void initDocument() throws JspException {
		// Rebuilt on every start, so nothing carries over from an earlier use of this instance.
		this.document = new DocumentTag();
		document.setPageContext(pageContext);
		document.setShowBody(Boolean.TRUE);
		document.setIsChild(Boolean.TRUE);
		this.panelTagCP = new PainelTag();
		this.panelTagCP.setOrientation("V");
		this.panelTagCP.setId("paramCampos");
		this.panelTagCP.setParent(document);
		this.panelTagBotoes = new PainelTag();
		this.panelTagBotoes.setOrientation("H");
		this.panelTagBotoes.setId("paramBotoes");
	}

	/**
	 * Write a exception in the page
	 */
	private void writeException(Exception e) {
		JspWriter writer = this.pageContext.getOut();
		StringUtils.getEmptyAsNull(ExceptionNavigator.getLastNotEmptyMessage(e));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		e.printStackTrace(new PrintWriter(writer));
		try {
			String newMsg = new String(bout.toByteArray());
			writer.write(newMsg);
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
