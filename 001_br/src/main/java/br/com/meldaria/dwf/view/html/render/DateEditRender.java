/*
 * Renders a date text edit and queues a Widget.DateEdit onload script. mask and defaultValue come
 * from the controleVO properties when a screen record is present, otherwise from the renderable's
 * own properties. makeOptions turns the non-null options into a script object literal.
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

public class DateEditRender implements WidgetRender
{

    @Override
    public Element render(final Renderable renderable)
    {
	final TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
	final String id = (String) renderable.getProperty("id");

	final String value = (String) renderable.getProperty("value");
	String mask = null;
	String defaultValue = null;
	final ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
	if (telaVO != null) {
	    mask = telaVO.getPropriedades("mask") != null ? telaVO.getPropriedades("mask").getValor() : null;
	    defaultValue = telaVO.getPropriedades("defaultValue") != null ? telaVO.getPropriedades("defaultValue").getValor() : null;
	} else {
	    mask = (String) renderable.getProperty("mask");
	    defaultValue = (String) renderable.getProperty("defaultValue");
	}

	final Map options = new HashMap();
	options.put("mask", mask);

	// An explicit value wins. Otherwise defaultValue fills the input: the word today is replaced
	// by DWRUtils.getDate(), and anything else is used as is.
	if (value != null) {
	    textEditWidget.getComposite("input").setProperty("value", value);
	} else if (defaultValue != null) {
	    if ("today".equals(defaultValue)) {
		textEditWidget.getComposite("input").setProperty("value", DWRUtils.getDate());
	    } else {
		textEditWidget.getComposite("input").setProperty("value", defaultValue);
	    }
	}
	UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
	if (utilRender == null) {
	    utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
	}

	utilRender.addOnLoadAttribute(new StringBuilder("new Widget.DateEdit('").append(id).append("'").append(makeOptions(options)).append(");").toString());

	return textEditWidget.doRender();
    }

    /**
     * Joins each non-null option as key: 'value', separated by commas, and wraps them as , {...}.
     * With mask dd/MM/yyyy and widget d1 the script becomes new Widget.DateEdit('d1', {mask:
     * 'dd/MM/yyyy'});. With no mask it returns an empty buffer, giving new Widget.DateEdit('d1');.
     */
    private StringBuffer makeOptions(final Map options)
    {
	final StringBuffer retorno = new StringBuffer("");

	final Iterator i = options.entrySet().iterator();
	Map.Entry entry;
	while (i.hasNext()) {
	    entry = (Map.Entry) i.next();
	    if (entry.getValue() != null) {
		if (retorno.length() > 0) {
		    retorno.append(", ");
		}
		retorno.append(entry.getKey() + ": '" + entry.getValue() + "'");
	    }
	}

	if (retorno.length() > 0) {
	    return new StringBuffer(new StringBuilder(", {").append(retorno).append("}").toString());
	}

	return retorno;
    }

}
