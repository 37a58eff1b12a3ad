/*
 * Renders a select-style text edit. The textEdit composite gets the renderable's value when one is
 * set, and an onload Widget.CustomSelect script is queued with the widget id and the screen number
 * taken from controleVO.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TextEditWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

public class CustomSelectRender implements WidgetRender
{

    @Override
    public Element render(final Renderable renderable)
    {
	final TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
	final String id = (String) renderable.getProperty("id");

	final String value = (String) renderable.getProperty("value");
	if (value != null) {
	    textEditWidget.getComposite("input").setProperty("value", value);
	}
	UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
	if (utilRender == null) {
	    utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
	}

	String numControle = null;
	final ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
	// Without controleVO, numControle stays null and StringBuilder writes the text null into the
	// script.
	if (telaVO != null) {
	    numControle = telaVO.getNumero().toString();
	}

	utilRender.addOnLoadAttribute(new StringBuilder("new Widget.CustomSelect('").append(id).append("',{numControle:'").append(numControle).append("' });").toString());

	return textEditWidget.doRender();
    }

}
