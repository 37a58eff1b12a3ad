/*
 * Renders the parameter input panel of a screen's filter, using the idTela request parameter to
 * find the filter through its PopulateManager. doStartTag builds a child DocumentTag whose script
 * registers a client screen, then drives nested tags directly: a vertical panel with one field per
 * filter parameter, and a horizontal panel with apply and cancel buttons. The document and field
 * panel stay open so the JSP body renders inside them, and doEndTag closes them.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.controller.filter.AbstractDWFFilter;
import br.com.meldaria.dwf.controller.filter.DWFFilterUtil;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.Constants;
import br.com.meldaria.dwf.view.DWFTagFactory;
import br.com.meldaria.modelcore.filter.ParametroFiltro;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TextMeasurer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <em>tag para compor o painel parâmetros do filtro</em>
 */
public class ParametrosFiltroTag extends BodyTagSupport {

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
			// Closes the field panel before the document, the reverse of the opening order; errors
			// here are written into the page rather than thrown.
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

		// Must run first, because criaScript and the later doStartTag calls use the document and
		// panels it creates.
		this.initDocument();

		// este é o código da tela
		String idTela = this.pageContext.getRequest().getParameter("idTela");
		DynamicLog.getLog().info("idTela: " + idTela);
		if (StringUtils.getEmptyAsNull(idTela) == null) {
			throw new JspException("idTela deve ser informado.");
		}

		BigDecimal codigoTela = null;
		try {
			// A non-numeric idTela throws NumberFormatException, which is reported as an invalid
			// screen id.
			codigoTela = new BigDecimal(idTela);
			PopulateManager manager = DWFFilterUtil
					.getPopulateManager(codigoTela);
			AbstractDWFFilter filtro = manager.getFilter();
			// The identifier and script are set on the document before its doStartTag runs.
			criaScript(codigoTela, filtro);
			DynamicLog.getLog().info(
					"idCons: " + Constants.IDENT_PARAM_TELA + " idDoc: "
							+ document.getIdentificador());
			document.doStartTag();
			panelTagCP.doStartTag();
			criaTags(codigoTela, filtro);
			return EVAL_BODY_INCLUDE;
		} catch (NumberFormatException e) {
			throw new JspException("id da tela inválido.");
		} catch (Exception e) {
			throw new JspException(e);
		}

	}

	/**
	 * buil script for parameter input on filter
	 * 
	 * @param map
	 */
	private String buildScript(Map map, BigDecimal codTela, String idFiltro) {
		StringBuffer js = new StringBuffer();

		// For screen 42 with three parameters and filter index 7, the result is
		// screens.addScreen('42_param', new Widget.Screen('42_param', ["","p1","p2","p3"],
		// {onSend: closeFilterParam, paramTela:true, idFiltro:7}));
		js.append("screens.addScreen('" + codTela + "_param'");
		js.append(", new Widget.Screen('" + codTela + "_param',");
		js.append(" [\"\",");
		int tam = map.size();
		// The field names p1 to pN come only from the parameter count, not from the map keys.
		for (int i = 1; i <= tam; i++) {
			js.append("\"p").append(Integer.toString(i)).append("\",");
		}
		// Removes the trailing comma after the last name, or after the leading empty string when
		// the map is empty.
		js.delete(js.length() - 1, js.length());
		js.append("], {onSend: closeFilterParam, paramTela:true, idFiltro:"
				+ idFiltro + "}));");

		return js.toString();
	}

	private void criaScript(BigDecimal codigoTela, AbstractDWFFilter filtro)
			throws Exception {
		// cria o document e seus filhos
		String script = this.buildScript(filtro.getParametrosFiltro(),
				codigoTela, filtro.getDescriptor().getIndex().toString());
		DynamicLog.getLog().info("scrip>: " + script);
		document.setIdentificador(Constants.IDENT_PARAM_TELA);
		document.setScript(script);

	}

	private void criaTags(BigDecimal codigoTela, AbstractDWFFilter filtro)
			throws Exception {
		Map param = filtro.getParametrosFiltro();
		Iterator iter;
		// The first pass finds the widest non-empty label, so that every field receives the same
		// label width.
		int biggestLabel = 0;
		Font font = new Font("SansSerif", Font.BOLD, 10);
		for (iter = param.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			ParametroFiltro parametroFiltro = (ParametroFiltro) entry.getValue();
			String text = StringUtils.getEmptyAsNull(parametroFiltro
					.getExpressao());
			if (text != null) {
				// Three W characters are added as padding before the text is measured in 10-point
				// bold SansSerif.
				int labelLenght = TextMeasurer.getTextLenght(text + "WWW", font);
				if (labelLenght > biggestLabel) {
					biggestLabel = labelLenght;
				}
			}
		}

		for (iter = param.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			ParametroFiltro parametroFiltro = (ParametroFiltro) entry.getValue();
			DynamicLog.getLog().info("criando tag: " + entry.getKey());
			AbstractTag tagCampo = DWFTagFactory.getSingleton().getTag("CP",
					parametroFiltro.getTipo());
			// Every field gets this width, including fields whose label is empty.
			tagCampo.putProperty("label.lenght", new Integer(biggestLabel));
			tagCampo.setLabel(parametroFiltro.getExpressao());
			// The parameter map key becomes the field's id.
			tagCampo.setId((String) entry.getKey());
			// Each field is nested in the field panel and is opened and closed at once.
			tagCampo.setParent(panelTagCP);
			tagCampo.doStartTag();
			tagCampo.doEndTag();
		}

		// The button panel nests inside the field panel, after all the fields.
		panelTagBotoes.setParent(panelTagCP);

		panelTagBotoes.doStartTag();
		AbstractTag botao = DWFTagFactory.getSingleton().getTag("BT");

		botao.setLabel("Aplicar");
		botao.setId("botaoFiltroParm");
		// Apply sends the parameter screen with the dwfFilter action and the screen code.
		botao
				.setOnclick("javascript:screens.getScreen('"
						+ codigoTela
						+ "_param').send('dwfFilter',"
						+ codigoTela.toString()
						+ ",null,'1');");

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
		// New tags are built on every start, replacing any left from an earlier use of this tag
		// instance.
		this.document = new DocumentTag();
		document.setPageContext(pageContext);
		document.setShowBody(Boolean.TRUE);
		document.setIsChild(Boolean.TRUE);

		this.panelTagCP = new PainelTag();
		this.panelTagCP.setOrientation("V");
		this.panelTagCP.setId("paramCampos");
		// Only the field panel is given a parent here; the button panel gets its parent in
		// criaTags.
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
		StringUtils.getEmptyAsNull(ExceptionNavigator
				.getLastNotEmptyMessage(e));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The stack trace is printed straight into the page output.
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
