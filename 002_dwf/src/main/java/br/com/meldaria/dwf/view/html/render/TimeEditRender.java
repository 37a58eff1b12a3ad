/*
 * Renders a time field through the composed text-edit widget and registers a Widget.TimeEdit
 * constructor call on load. The value and readonly properties are pushed into the text edit's
 * inner input widget. mask and aplyMaskOnAssign come from the renderable, falling back to the
 * controleVO's properties, and are turned into an options literal the same way SpinEditRender does
 * it.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimeEditRender implements WidgetRender {
	@SuppressWarnings("unchecked")
	public Element render(Renderable renderable) {
		TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
		
		String id = (String) renderable.getProperty("id");
		String value = (String) renderable.getProperty("value");
		String readonly = (String) renderable.getProperty("readonly");
		String mask = (String) renderable.getProperty("mask");
		String aplyMaskOnAssign = (String) renderable.getProperty("aplyMaskOnAssign");
		
		ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		
	
		// A mask set on the renderable wins. The controleVO is read only when the mask is null,
		// and a missing property leaves it null.
		if (mask == null && controleTelaVO != null) {
			PropriedadeControleVO property = controleTelaVO.getPropriedades("mask");
			if(property != null){ mask = property.getValor(); }
		}
		
		if (aplyMaskOnAssign == null && controleTelaVO != null) {
			PropriedadeControleVO property = controleTelaVO.getPropriedades("aplyMaskOnAssign");
			if(property != null){ aplyMaskOnAssign = property.getValor(); }
		}
		
		Map options = new HashMap();
		options.put("mask", mask);
		options.put("aplyMaskOnAssign", aplyMaskOnAssign);

		// Only non-null values are copied, so otherwise the inner input keeps whatever value or
		// readonly it already had.
		if (value != null) {
			textEditWidget.getComposite("input").setProperty("value", value);
		}
		if (readonly != null) {
			textEditWidget.getComposite("input").setProperty("readonly", readonly);
		}
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}
		// Example: id hora with only mask 99:99 registers new Widget.TimeEdit('hora', {mask:
		// '99:99'}). With neither option set, the call has just the id.
		utilRender.addOnLoadAttribute("new Widget.TimeEdit('" + id + "'" + makeOptions(options) + ");");
		return textEditWidget.doRender();
	}
	
	/**
	 * Non-null entries become key: 'value' pairs, joined by commas and wrapped as ", {...}". When
	 * every value is null, the buffer is returned empty.
	 */
	private StringBuffer makeOptions(Map options) {
		StringBuffer retorno = new StringBuffer("");
		for (Iterator i = options.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getValue() != null) {
				if (retorno.length() > 0) {
					retorno.append(", ");
				}
				retorno.append(entry.getKey() + ": '" + entry.getValue() + "'");
			}
		}
		
		if (retorno.length() > 0) {
			return new StringBuffer(", {" + retorno + "}");
		}
		return retorno;
	}
}
