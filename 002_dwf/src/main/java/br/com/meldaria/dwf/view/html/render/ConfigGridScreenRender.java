/*
 * Renders the grid configuration screen as a div holding a two-sided field select, a fieldset of
 * width inputs and a button row. Each part is built from the renderable's composites and rendered
 * on the spot. The screen id comes from the idTela request parameter, read through the pageContext
 * property, and must parse as a number. A client-side Widget.ConfigGrid is registered to start on
 * page load with that id and the static grid name.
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

public class ConfigGridScreenRender implements WidgetRender {

	@Override
	public Element render(Renderable renderable) {
		
		PageContext contexto = (PageContext) renderable.getProperty("pageContext");
		// The pageContext property is required, since it supplies the request.
		HttpServletRequest request = (HttpServletRequest) contexto.getRequest();
		String idTela = request.getParameter("idTela");
		
		BigDecimal codigoTela = null;
		try {
			// A missing or non-numeric parameter becomes IllegalStateException, and the original
			// exception is not kept as its cause.
			codigoTela = new BigDecimal(idTela);
		} catch (Exception e) {
			throw new IllegalStateException("Id da Tela inválido");
		}
		
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		String nameStaticGrid = (String) renderable.getProperty("nameStaticGrid");
		
		if (utilRender == null) {
			// The fallback UtilRender comes from the parent control number, not from the screen
			// id.
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}
		
		Element render = new Element("div");
		
		render.addContent(this.buildSelectArea(renderable, codigoTela, utilRender).doRender());
		render.addContent(this.buildSelecFieldArea(renderable).doRender());
		render.addContent(this.buildButtonArea(renderable).doRender());
		
		// Uses the raw parameter text, not codigoTela. A null nameStaticGrid is concatenated as
		// the text null, giving nameStaticGrid: 'null'.
		utilRender.addOnLoadAttribute("new Widget.ConfigGrid(" + idTela + ", {nameStaticGrid: '" + nameStaticGrid + "' } );");
		
		return render;
		
	}
	
	private AbstractWidget buildButtonArea(Renderable renderable) {
		
		AbstractWidget buttonPanel = renderable.getComposite("panBotoes");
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
		
		// Buttons are added as Fechar, Salvar, Salvar e Aplicar, independent of the order they are
		// fetched in.
		buttonPanel.addChild(btnFechar);
		buttonPanel.addChild(btnSalvar);
		buttonPanel.addChild(btnSaveApp);
		
		return buttonPanel;
		
	}
	
	private AbstractWidget buildSelecFieldArea(Renderable renderable) {
		
		AbstractWidget fieldPanel = renderable.getComposite("panCampos");
		
		AbstractWidget fieldSet = renderable.getComposite("fieldSet");
		fieldSet.setProperty("label","Campo Escolhido");
		fieldSet.setProperty("id", "fieldSetGrid");
		
		AbstractWidget defaultW = renderable.getComposite("defaultWidht");
		defaultW.setProperty("id", "defaultWidth");
		defaultW.setProperty("label", "Largura padrão");
		// The default and minimum widths are marked readonly; only newWidth is left editable.
		defaultW.setProperty("readonly", "readonly");
		fieldSet.addChild(defaultW);
		
		AbstractWidget minimoW = renderable.getComposite("minimalWidth");
		minimoW.setProperty("id", "minimunWidth");
		minimoW.setProperty("label", "Largura mínima");
		minimoW.setProperty("readonly", "readonly");
		fieldSet.addChild(minimoW);
		
		AbstractWidget txtWidth = renderable.getComposite("width");
		txtWidth.setProperty("id", "newWidth");
		txtWidth.setProperty("label", "Nova largura");
		fieldSet.addChild(txtWidth);
		
		fieldPanel.addChild(fieldSet);
		
		return fieldPanel;
		
	}
	
	private AbstractWidget buildSelectArea(Renderable renderable, BigDecimal idTela, UtilRender utilRender){
		
		AbstractWidget selectPanel = renderable.getComposite("panSelect");
		selectPanel.setProperty("orientation", "H");
		
		AbstractWidget fieldSet = renderable.getComposite("fildsScreen");
		fieldSet.setProperty("label","Selecione os campos");
		
		AbstractWidget selectDouble = renderable.getComposite("selectDuplo");
		selectDouble.setProperty("idTela", idTela.toString());
		// The reference name drops the sign, so screen -12 gives selectGrid_12, while the idTela
		// property keeps -12.
		selectDouble.setProperty("nomeReferencia", "selectGrid_" + idTela.abs());
		selectDouble.setProperty("utilRender", utilRender);
		selectDouble.setProperty("id", "selectDuploGrid");
		fieldSet.addChild(selectDouble);
		
		selectPanel.addChild(fieldSet);
		
		return selectPanel;
				
	}

}
