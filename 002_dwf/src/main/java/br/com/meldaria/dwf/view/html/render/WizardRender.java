/*
 * Assembles a wizard screen: the panRoot composite gets the content panel and a horizontal bar of
 * five buttons, then renders itself. The request parameters idTela, numControle and popUpHTML feed
 * the onload scripts. The screen script is queued first, then the Widget.Wizard constructor that
 * binds the header and button ids.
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
		// When the renderable has no utilRender, the one for numControle is used below;
		// pageContext must be set, or reading the request throws.
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
		String idTela = request.getParameter("idTela");
		String numControle = request.getParameter("numControle");
		// Only "1" gives true; an absent parameter gives false, and a non-numeric value throws
		// NumberFormatException.
		boolean popUpHTML = (request.getParameter("popUpHTML") != null) ? new Integer(request.getParameter("popUpHTML")).intValue() == 1
				: false;

		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(new BigDecimal(numControle));
		}

		AbstractWidget panRoot = renderable.getComposite("panRoot");
		AbstractWidget panContent = renderable.getComposite("panContent");
		// The content panel goes in before the button bar, which fixes their child order.
		panRoot.addChild(panContent);
		panRoot.addChild(createPanBottom(renderable));
		utilRender.addOnLoadAttribute(UtilRender.buildScriptScreen(renderable, utilRender, numControle));
		utilRender.addOnLoadAttribute("new Widget.Wizard('wizard"
				+ escapeJavaScriptString(idTela)
				+ "',{idHeader:'panHeader',idBtnAnterior:'btnAnterior',idBtnProximo:'btnProximo',idBtnFim:'btnFinalizar',idBtnCancel:'btnCancel',idBtnConcluir:'btnConcluir',popUpHTML:"
				+ (popUpHTML == true ? "1" : "0") + "});");
		return panRoot.doRender();
	}

	private static String escapeJavaScriptString(String value) {
		String text = String.valueOf(value);
		StringBuffer escaped = new StringBuffer(text.length());

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				escaped.append(c);
			} else {
				String hex = Integer.toHexString(c);
				escaped.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					escaped.append('0');
				}
				escaped.append(hex);
			}
		}

		return escaped.toString();
	}

	private AbstractWidget buildComposite(Renderable renderable, String composite, String label) {
		AbstractWidget compositeWidget = renderable.getComposite(composite);
		compositeWidget.setProperty("label", label);
		return compositeWidget;
	}

	/**
	 * Adds the buttons in the order Concluir, Finalizar, Proximo, Anterior, Cancel, each labelled
	 * from the matching lbl-prefixed renderable property.
	 */
	private AbstractWidget createPanBottom(Renderable renderable) {
		AbstractWidget panBottom = renderable.getComposite("panBottom");

		panBottom.setProperty("orientation", "H");
		panBottom.addChild(buildComposite(renderable, "btnConcluir", (String) renderable.getProperty("lblBtnConcluir")));
		panBottom.addChild(buildComposite(renderable, "btnFinalizar", (String) renderable.getProperty("lblBtnFinalizar")));
		panBottom.addChild(buildComposite(renderable, "btnProximo", (String) renderable.getProperty("lblBtnProximo")));
		panBottom.addChild(buildComposite(renderable, "btnAnterior", (String) renderable.getProperty("lblBtnAnterior")));
		panBottom.addChild(buildComposite(renderable, "btnCancel", (String) renderable.getProperty("lblBtnCancel")));

		return panBottom;
	}
}
