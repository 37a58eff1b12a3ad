/*
 * Renders the text-edit composite for a custom select, pre-filling its input with the given value,
 * and registers an onload script that creates the client-side CustomSelect for this id with the
 * screen's control number.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

public class CustomSelectRender implements WidgetRender {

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
		if (value != null) {
			textEditWidget.getComposite("input").setProperty("value", value);
		}
		// Falls back to the parent's UtilRender when none was passed in.
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}

		String numControle = null;
		ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		if (telaVO != null) {
			numControle = telaVO.getNumero().toString();
		}

		// Without a controleVO, numControle stays null and the script receives the text 'null',
		// for example new Widget.CustomSelect('f1',{numControle:'null' });.
		utilRender.addOnLoadAttribute("new Widget.CustomSelect('" + id + "',{numControle:'" + numControle + "' });");
		return textEditWidget.doRender();
	}
}
