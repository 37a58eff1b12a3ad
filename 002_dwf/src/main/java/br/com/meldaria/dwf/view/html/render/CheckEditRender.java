/*
 * Renders a checkbox by turning the widget's "textEdit" composite into a checkbox input, then
 * setting its checked state, disabled state and label layout before rendering it. Label alignment
 * and position come from the screen-control object first, then from the widget's properties, and
 * finally default to "left" and "east".
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.widget.LabelWidget;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

/**
 * Renderizador do CheckEdit.
 */
public class CheckEditRender implements WidgetRender {

	public Element render(Renderable wc) {
		TextEditWidget textEditWidget = (TextEditWidget) wc.getComposite("textEdit");
		textEditWidget.setProperty("type","checkbox");
		LabelWidget labelWidget = (LabelWidget) textEditWidget.getComposite("label");
		// A null "checked" property means unchecked; a non-null value must be a Boolean.
		boolean checked = wc.getProperty("checked") != null ? ((Boolean)wc.getProperty("checked")).booleanValue() : false;
	
		if(checked){
			textEditWidget.getComposite("input").setProperty("checked", new Boolean("true"));
		}
		
		String labelAlign = null;
		String labelPosition = null;
		ControleTelaVO telaVO = null;
		if(wc.getProperty("controleVO") != null){
			telaVO = (ControleTelaVO) wc.getProperty("controleVO");
			labelAlign = telaVO.getPropriedades("labelAlign") != null ? telaVO.getPropriedades("labelAlign").getValor() : null;
			labelPosition  = telaVO.getPropriedades("labelPosition") != null ? telaVO.getPropriedades("labelPosition").getValor() : null;
			
			// Disabling only happens when a screen-control object is present. Either that object
			// has any "readonly" entry, whatever its value, or the widget's readonly property is
			// Boolean true.
			if(telaVO.getPropriedades("readonly") != null || (wc.getProperty("readonly") != null?(Boolean)  wc.getProperty("readonly"):false)){
				textEditWidget.setProperty("disabled","disabled");
			}
		}
		
		if(Validator.isBlankOrNull(labelAlign))
			labelAlign = wc.getProperty("labelAlign") != null ? (String) wc.getProperty("labelAlign") : "left";

		if(Validator.isBlankOrNull(labelPosition)) 
			labelPosition  = wc.getProperty("labelPosition") != null ? (String) wc.getProperty("labelPosition") : "east";
		
		textEditWidget.setProperty("labelAlign",labelAlign);
		textEditWidget.setProperty("labelPosition",labelPosition);
	
		labelWidget.setFinalizador("");
		
		return textEditWidget.doRender();
	}
	
}
