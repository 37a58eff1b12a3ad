/*
 * Renders a modem settings form made of the port, baud, pin and cel composites plus confirm and
 * test buttons, all added to one root panel. Every field gets the fixed screen id held in idTela.
 * The numControle request parameter only decides which UtilRender is created when none is given.
 * Two onLoad scripts are registered before rendering, and the second one creates the global
 * ConfigModem object that both buttons' onclick handlers call.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ConfigModemRender implements WidgetRender {

	@Override
	public Element render(Renderable renderable) {
		String idTela = "-9456";
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
		// numControle falls back to idTela when getEmptyAsNull yields null for the parameter.
		String numControle = StringUtils.getEmptyAsNull(request.getParameter("numControle")) != null ? request.getParameter("numControle") : idTela;

		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		
		if (utilRender == null) {
			// Only here must numControle parse as a number; a non-numeric parameter throws
			// NumberFormatException.
			utilRender = UtilRender.getUtilRender(new BigDecimal(numControle));
		}

		// The screen script is registered before the ConfigModem script added further down.
		utilRender.addOnLoadAttribute(UtilRender.buildScriptScreen(renderable, utilRender, idTela));

		AbstractWidget root = this.buildComposite(renderable, "main_panel_modem", null);

		AbstractWidget porta = this.buildComposite(renderable, "portaCOM_modem", "lblPorta");
		porta.setProperty("idTela", idTela);
		Map comboOpt = new HashMap();
		// The port composite is given an empty map for mapChilds.
		porta.setProperty("mapChilds", comboOpt);
		root.addChild(porta);

		AbstractWidget baud = this.buildComposite(renderable, "baudRate_modem", "lblBaud");
		baud.setProperty("idTela", idTela);
		root.addChild(baud);

		AbstractWidget pin = this.buildComposite(renderable, "pin_modem", "lblPin");
		pin.setProperty("idTela", idTela);
		root.addChild(pin);

		AbstractWidget btnConfirmar = this.buildComposite(renderable, "btn_confirmar_config_modem", "lblConfirmar");
		btnConfirmar.setProperty("onclick", "ConfigModem._atualizaConfig();");
		btnConfirmar.setProperty("inputStyle", "margin-left:290px;");
		root.addChild(btnConfirmar);

		// Assigns the global ConfigModem that the onclick handlers of both buttons call.
		utilRender.addOnLoadAttribute(this.buildScriptOnLoad(idTela));
		
		AbstractWidget cel = this.buildComposite(renderable, "cel_modem", "lblCel");
		cel.setProperty("idTela", idTela);
		cel.setProperty("labelStyle", "white-space: normal;");
		root.addChild(cel);
		
		AbstractWidget btnTest = this.buildComposite(renderable, "btn_test_modem", "lblTest");
		btnTest.setProperty("onclick", "ConfigModem._test();");
		btnTest.setProperty("inputStyle", "margin-left:310px;");
		root.addChild(btnTest);
		
		return root.doRender();
	}

	private AbstractWidget buildComposite(Renderable renderable, String name, String chave) {
		AbstractWidget composite = renderable.getComposite(name);
		if (chave != null) {
			// The label is the renderable property named by chave, and a null chave, as for the
			// root panel, leaves it unset. The id always equals the composite name.
			composite.setProperty("label", renderable.getProperty(chave));
		}
		composite.setProperty("id", name);
		return composite;
	}

	private String buildScriptOnLoad(String idTela) {
		StringBuffer buf = new StringBuffer();
		buf.append("ConfigModem = new Widget.ConfigModemScreen(").append(idTela).append(");");

		return buf.toString();
	}

}
