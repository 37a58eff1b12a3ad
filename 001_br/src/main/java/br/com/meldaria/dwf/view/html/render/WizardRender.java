/*
 * Renders a wizard screen by nesting the content panel and a horizontal bar of five labelled
 * buttons under the root panel, then rendering that tree. It also queues onload scripts that build
 * the screen and create a client-side Widget.Wizard bound to the button ids. Request parameters
 * supply the screen id, control number and pop-up flag. A UtilRender passed in the renderable is
 * preferred over one looked up by control number.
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

public class WizardRender implements WidgetRender {

    public Element render(Renderable renderable) {

	UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");

	final PageContext contexto = (PageContext) renderable.getProperty("pageContext");

	final HttpServletRequest request = (HttpServletRequest) contexto.getRequest();

	final String idTela = request.getParameter("idTela");

	final String numControle = request.getParameter("numControle");

	// popUpHTML counts as set only when it parses to 1; an absent parameter gives false, and a
	// non-numeric one throws NumberFormatException.
	final boolean popUpHTML = request.getParameter("popUpHTML") != null ? (new Integer(request.getParameter("popUpHTML")).intValue() == 1) : false;

	// When no utilRender property was supplied, this lookup needs numControle to be numeric.
	utilRender = (utilRender != null) ? utilRender : UtilRender.getUtilRender(new BigDecimal(numControle));

	AbstractWidget panRoot = renderable.getComposite("panRoot");
	AbstractWidget panContent = renderable.getComposite("panContent");
	// Content is added before the button bar, so it comes first in the root panel.
	panRoot.addChild(panContent);

	panRoot.addChild(createPanBottom(renderable));

	utilRender.addOnLoadAttribute(UtilRender.buildScriptScreen(renderable, utilRender, numControle));

	// idTela is escaped because it is placed inside a single-quoted script string; the button ids
	// listed here must match the composites named in createPanBottom.
	utilRender.addOnLoadAttribute(new StringBuilder("new Widget.Wizard('wizard").append(escapeJsString(idTela))
		.append("',{idHeader:'panHeader',idBtnAnterior:'btnAnterior',idBtnProximo:'btnProximo',idBtnFim:'btnFinalizar',idBtnCancel:'btnCancel',idBtnConcluir:'btnConcluir',popUpHTML:")
		.append((popUpHTML) ? "1" : "0").append("});").toString());

	return panRoot.doRender();
    }

    private static String escapeJsString(String value) {
	if (value == null)
	    return null;
	final StringBuilder sb = new StringBuilder(value.length());
	for (int i = 0; i < value.length(); i++) {
	    final char c = value.charAt(i);
	    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
		sb.append(c);
	    } else {
		sb.append(String.format("\\u%04x", (int) c));
	    }
	}
	return sb.toString();
    }

    private AbstractWidget buildComposite(Renderable renderable, final String composite, String label) {
	AbstractWidget compositeWidget = renderable.getComposite(composite);
	compositeWidget.setProperty("label", label);
	return compositeWidget;
    }

    /**
     * Buttons are appended in the order Concluir, Finalizar, Proximo, Anterior, Cancel, each
     * labelled from the renderable property named lbl plus its composite name.
     */
    private AbstractWidget createPanBottom(Renderable renderable) {
	final AbstractWidget panBottom = renderable.getComposite("panBottom");
	panBottom.setProperty("orientation", "H");
	panBottom.addChild(buildComposite(renderable, "btnConcluir", (String) renderable.getProperty("lblBtnConcluir")));
	panBottom.addChild(buildComposite(renderable, "btnFinalizar", (String) renderable.getProperty("lblBtnFinalizar")));
	panBottom.addChild(buildComposite(renderable, "btnProximo", (String) renderable.getProperty("lblBtnProximo")));
	panBottom.addChild(buildComposite(renderable, "btnAnterior", (String) renderable.getProperty("lblBtnAnterior")));
	panBottom.addChild(buildComposite(renderable, "btnCancel", (String) renderable.getProperty("lblBtnCancel")));
	return panBottom;
    }

}
