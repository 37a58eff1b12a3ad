/*
 * Builds the grid column configuration screen as a div holding three widget areas in this order: a
 * double select of the screen's fields, a fieldset with width inputs, and a horizontal button
 * panel. render reads and validates idTela from the request of the page context and resolves a
 * UtilRender. It then calls the three build methods, each of which configures composites taken
 * from the renderable and returns a panel that render renders at once. Last, it queues a
 * Widget.ConfigGrid onload script carrying idTela and the escaped static grid name.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ConfigGridScreenRender implements WidgetRender
{

    @Override
    public Element render(final Renderable renderable)
    {
	final PageContext contexto = (PageContext) renderable.getProperty("pageContext");
	final HttpServletRequest request = (HttpServletRequest) contexto.getRequest();

	// idTela must parse as a BigDecimal. Any failure, including a missing parameter, becomes
	// IllegalStateException, so nothing is rendered for a bad id.
	final String idTela = request.getParameter("idTela");
	BigDecimal codigoTela = null;
	try {
	    codigoTela = new BigDecimal(idTela);
	}
	catch (final Exception e) {
	    throw new IllegalStateException("Id da Tela inválido");
	}
	// A UtilRender passed in by the caller is reused. Otherwise one is looked up by the parent
	// control number, so this screen and its double select queue their scripts on the same
	// instance.
	UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
	final String nameStaticGrid = (String) renderable.getProperty("nameStaticGrid");
	if (utilRender == null) {
	    utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
	}

	final Element render = new Element("div");

	AbstractWidget area = buildSelectArea(renderable, codigoTela, utilRender);
	render.addContent(area.doRender());

	area = buildSelecFieldArea(renderable);
	render.addContent(area.doRender());

	area = buildButtonArea(renderable);
	render.addContent(area.doRender());

	// idTela, already checked to be numeric, is written unquoted. nameStaticGrid sits inside
	// single quotes, so it is escaped first; a null name comes back null and StringBuilder appends
	// the text null.
	utilRender.addOnLoadAttribute(new StringBuilder("new Widget.ConfigGrid(").append(idTela).append(", {nameStaticGrid: '").append(escapeJavaScript(nameStaticGrid))
		.append("' } );").toString());
	return render;
    }

    private static String escapeJavaScript(final String value)
    {
	if (value == null) {
	    return null;
	}
	final StringBuilder sb = new StringBuilder(value.length());
	for (final char c : value.toCharArray()) {
	    if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
		sb.append(String.format("\\u%04x", (int) c));
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Children are added as close, save, then save-and-apply. The ids set here are fixed strings,
     * not derived from idTela.
     */
    private AbstractWidget buildButtonArea(final Renderable renderable)
    {
	final AbstractWidget buttonPanel = renderable.getComposite("panBotoes");
	buttonPanel.setProperty("id", "panelButtons");
	buttonPanel.setProperty("orientation", "H");

	AbstractWidget btnSaveApp = renderable.getComposite("btnSaveAndApply");
	btnSaveApp.setProperty("value", "Salvar e Aplicar");
	btnSaveApp.setProperty("id", "configGridSaveApp");

	AbstractWidget btnSalvar = renderable.getComposite("btnSalvar");
	btnSalvar.setProperty("value", "Salvar");
	btnSalvar.setProperty("id", "configGridSalvar");

	AbstractWidget btnFechar = renderable.getComposite("btnFechar");
	btnFechar.setProperty("value", "Fechar");
	btnFechar.setProperty("id", "configGridFechar");

	buttonPanel.addChild(btnFechar);
	buttonPanel.addChild(btnSalvar);
	buttonPanel.addChild(btnSaveApp);
	return buttonPanel;
    }

    private AbstractWidget buildSelecFieldArea(final Renderable renderable)
    {
	final AbstractWidget fieldPanel = renderable.getComposite("panCampos");

	AbstractWidget filedSet = renderable.getComposite("fieldSet");
	filedSet.setProperty("label", "Campo Escolhido");
	filedSet.setProperty("id", "fieldSetGrid");

	// The first two width fields are read-only and only newWidth is editable. Composite names and
	// the ids given to them differ in spelling (defaultWidht and defaultWidth, minimalWidth and
	// minimunWidth), so a rename must touch the intended one.
	AbstractWidget defaultW = renderable.getComposite("defaultWidht");
	defaultW.setProperty("id", "defaultWidth");
	defaultW.setProperty("label", "Largura padrão");
	defaultW.setProperty("readonly", "readonly");
	filedSet.addChild(defaultW);

	defaultW = renderable.getComposite("minimalWidth");
	defaultW.setProperty("id", "minimunWidth");
	defaultW.setProperty("label", "Largura mínima");
	defaultW.setProperty("readonly", "readonly");
	filedSet.addChild(defaultW);

	defaultW = renderable.getComposite("width");
	defaultW.setProperty("id", "newWidth");
	defaultW.setProperty("label", "Nova largura");
	filedSet.addChild(defaultW);
	fieldPanel.addChild(filedSet);
	return fieldPanel;
    }

    private AbstractWidget buildSelectArea(final Renderable renderable, final BigDecimal idTela, final UtilRender utilRender)
    {
	final AbstractWidget selectPanel = renderable.getComposite("panSelect");
	selectPanel.setProperty("orientation", "H");

	AbstractWidget filedSet = renderable.getComposite("fildsScreen");
	filedSet.setProperty("label", "Selecione os campos");

	AbstractWidget composite = renderable.getComposite("selectDuplo");
	composite.setProperty("idTela", idTela.toString());
	// nomeReferencia uses the absolute value of the id, so idTela -7 gives selectGrid_7 while the
	// idTela property keeps -7.
	composite.setProperty("nomeReferencia", new StringBuilder("selectGrid_").append(idTela.abs()).toString());
	// The double select gets the same UtilRender, so its own scripts join those of this screen.
	composite.setProperty("utilRender", utilRender);
	composite.setProperty("id", "selectDuploGrid");
	filedSet.addChild(composite);

	selectPanel.addChild(filedSet);
	return selectPanel;
    }
}
