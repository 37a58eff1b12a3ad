/*
 * Renders a text-edit field by preparing the "textEdit" composite widget: its inner input's value,
 * its disabled flag and a shared UtilRender. It also queues a "new Widget.InputTextEdit" script
 * whose option object is built by makeOptions.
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

public class InputTextEditRender implements WidgetRender {

	public Element render(Renderable renderable) {
		TextEditWidget textEditWidget = (TextEditWidget) renderable
				.getComposite("textEdit");

		String id = (String) renderable.getProperty("id");
		Object value = renderable.getProperty("value");
		String mask = null;
		
		ControleTelaVO telaVO = (ControleTelaVO)renderable.getProperty("controleVO");
		
		// When a controleVO is present, only its "mask" property counts. If that property is
		// missing the mask is null, even if the renderable has its own "mask".
		if (telaVO!=null) { 
			mask = telaVO.getPropriedades("mask")!=null?telaVO.getPropriedades("mask").getValor():null;
		}
		else {
			mask = (String) renderable.getProperty("mask");
		}

		Map options = new HashMap();
		options.put("mask", mask);

		if (value != null)
			textEditWidget.getComposite("input").setProperty("value", value.toString());

		// Only the exact string "true" disables the widget.
		if (renderable.getProperty("readonly") != null 
				&& renderable.getProperty("readonly").equals("true")) {
			textEditWidget.setProperty("disabled", "true");
		}

		UtilRender utilRender = (UtilRender) renderable
				.getProperty("utilRender");

		// A UtilRender supplied on the renderable is preferred. Otherwise one is looked up by
		// parent control number. Either way it is handed to the widget so both queue scripts in
		// the same place.
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender
					.getNumControlePai(renderable));

		}

		// For id "f1" and mask "99" this queues "new Widget.InputTextEdit('f1', {mask: '99'});".
		// With a null mask it queues "new Widget.InputTextEdit('f1');".
		utilRender.addOnLoadAttribute("new Widget.InputTextEdit('" + id + "'"
				+ makeOptions(options) + ");");

		textEditWidget.setProperty("utilRender", utilRender);
		return textEditWidget.doRender();
	}

	/**
	 * Entries with null values are skipped and the rest are joined with ", ". A non-empty result
	 * is wrapped as ", {...}"; otherwise an empty buffer is returned so no option argument
	 * appears.
	 */
	private StringBuffer makeOptions(Map options) {
		StringBuffer retorno = new StringBuffer("");
		Iterator i = options.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();

			if (entry.getValue() != null) {
				if (retorno.length() > 0) {
					retorno.append(", ");
				}
				retorno.append(entry.getKey() + ": '" + entry.getValue() + "'");
			}
		}

		if (retorno.length() > 0)
			return new StringBuffer(new StringBuilder(", {").append(retorno).append("}"));
		else
			return retorno;
	}
}
