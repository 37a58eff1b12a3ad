/*
 * Renders a text-edit widget and registers an onload script that creates the client-side
 * Widget.InputTextEdit for the same id. The options string comes from makeOptions.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Renderizador para o Widget TextEdit
 *
 */
public class InputTextEditRender implements WidgetRender {

	@SuppressWarnings("unchecked")
	public Element render(Renderable renderable) {
		TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
		String id = (String) renderable.getProperty("id");
		Object value = renderable.getProperty("value");
		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		String mask;
		
		// When a controleVO exists, the mask comes only from its properties, and the renderable's
		// own mask is ignored even if the control has none.
		if (telaVO != null) {
			mask = (telaVO.getPropriedades("mask") != null) ? telaVO.getPropriedades("mask").getValor() : null;
		} else {
			mask = (String) renderable.getProperty("mask");
		}
		
		Map options = new HashMap();
		options.put("mask", mask);
		
		if (value != null) {
			textEditWidget.getComposite("input").setProperty("value", value.toString());
		}
		// Only the exact string "true" (case-sensitive) disables the text edit.
		if (renderable.getProperty("readonly") != null && renderable.getProperty("readonly").equals("true")) {
			textEditWidget.setProperty("disabled", "true");
		}
		UtilRender utilRender = (UtilRender)renderable.getProperty("utilRender");
		// Without a utilRender on the renderable, the one for the parent control number is used.
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}
		// For id "cod" and mask "99" this registers new Widget.InputTextEdit('cod', {mask: '99'});
		// with a null mask it registers new Widget.InputTextEdit('cod');.
		utilRender.addOnLoadAttribute("new Widget.InputTextEdit('" + id + "'" + makeOptions(options) + ");");
		// The same UtilRender is handed to the text edit so that its inner widgets register
		// scripts in the same place.
		textEditWidget.setProperty("utilRender", utilRender);

		return textEditWidget.doRender();
	}

	/**
	 * Define as opções que serão usadas pelo script; opções nulas são ignoradas.
	 */
	@SuppressWarnings("unchecked")
	private StringBuffer makeOptions(Map options) {
		StringBuffer retorno = new StringBuffer("");

		// HashMap order is not fixed, so with several options their order in the output may vary;
		// null values are skipped and the rest are joined with ", ".
		for (Iterator i = options.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getValue() != null) {
				if (retorno.length() > 0) {
					retorno.append(", ");
				}
				retorno.append(entry.getKey() + ": '" + entry.getValue() + "'");
			}
		}

		// A leading ", {" lets the caller append the result directly after the id argument; with
		// no options, an empty buffer comes back and the call gets only the id.
		if (retorno.length() > 0) {
			return new StringBuffer(", {" + retorno + "}");
		}
		return retorno;
	}
}
