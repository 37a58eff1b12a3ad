/*
 * Renders a date text field: it fills the input from an explicit value or a default, and registers
 * an onload script that creates the client-side DateEdit for this id. Mask and default come from
 * the screen's controleVO properties when one is present, otherwise from the renderable's own
 * properties.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.DWRUtils;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DateEditRender implements WidgetRender {

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.meldaria.dwf.view.WidgetRender#render(br.com.meldaria.dwf.view.Renderable)
	 */
	@Override
	public Element render(Renderable renderable) {

		TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
		String id = (String) renderable.getProperty("id");
		String value = (String) renderable.getProperty("value");
		String mask = null;
		String defaultValue = null;

		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		if (telaVO != null) {
			// A missing property gives null, which leaves the mask out of the script and skips the
			// default value.
			mask = telaVO.getPropriedades("mask") != null ? telaVO.getPropriedades("mask").getValor() : null;
			defaultValue = telaVO.getPropriedades("defaultValue") != null
					? telaVO.getPropriedades("defaultValue").getValor()
					: null;
		} else {
			mask = (String) renderable.getProperty("mask");
			defaultValue = (String) renderable.getProperty("defaultValue");
		}
		Map options = new HashMap();
		options.put("mask", mask);

		// An explicit value wins over the default. A default of "today" is replaced by the date
		// from DWRUtils.getDate(), and any other default is used as written.
		if (value != null) {
			textEditWidget.getComposite("input").setProperty("value", value);
		} else if (defaultValue != null) {
			if ("today".equals(defaultValue))
				textEditWidget.getComposite("input").setProperty("value", DWRUtils.getDate());
			else
				textEditWidget.getComposite("input").setProperty("value", defaultValue);
		}

		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}
		// With mask "99/99/9999" this gives new Widget.DateEdit('d1', {mask: '99/99/9999'}); and
		// with no mask just new Widget.DateEdit('d1');
		utilRender.addOnLoadAttribute("new Widget.DateEdit('" + id + "'" + makeOptions(options) + ");");
		return textEditWidget.doRender();
	}

	/**
	 * Entries with null values are skipped. The rest are joined as key: 'value' pairs separated by
	 * ", ", and the result is wrapped as ", {…}" only when at least one pair remains, so it can
	 * follow the id argument directly.
	 */
	private StringBuffer makeOptions(Map options) {
		StringBuffer retorno = new StringBuffer("");
		for (Iterator i = options.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getValue() != null) {
				if (retorno.length() > 0)
					retorno.append(", ");
				retorno.append(entry.getKey() + ": '" + entry.getValue() + "'");
			}
		}
		if (retorno.length() > 0)
			return new StringBuffer(", {" + retorno + "}");
		else
			return retorno;
	}
}
