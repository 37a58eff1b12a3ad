/*
 * Renders a time field as its composite text edit and queues a script that creates the client-side
 * Widget.TimeEdit. The mask and aplyMaskOnAssign set on the renderable take precedence, with the
 * controleVO's properties as fallback. Value and readonly are pushed into the text edit's input
 * composite before it renders.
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

    public Element render(Renderable renderable) {

        TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
        String id = (String) renderable.getProperty("id");
        String value = (String) renderable.getProperty("value");
        String readonly = (String) renderable.getProperty("readonly");
        String mask = (String) renderable.getProperty("mask");
        String aplyMaskOnAssign = (String) renderable.getProperty("aplyMaskOnAssign");

        ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        PropriedadeControleVO property;

        // Each setting falls back to the controleVO property only when the renderable's own is
        // null; an empty string is kept.
        if(mask == null && controleTelaVO != null) {
            property = controleTelaVO.getPropriedades("mask");
            if(property != null) {
                mask = property.getValor();
            }
        }

        if(aplyMaskOnAssign == null && controleTelaVO != null) {
            property = controleTelaVO.getPropriedades("aplyMaskOnAssign");
            if(property != null) {
                aplyMaskOnAssign = property.getValor();
            }
        }

        Map options = new HashMap();

        options.put("mask", mask);
        options.put("aplyMaskOnAssign", aplyMaskOnAssign);

        if(value != null){
            textEditWidget.getComposite("input").setProperty("value", value);
        }

        if(readonly != null){
            textEditWidget.getComposite("input").setProperty("readonly", readonly);
        }

        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");

        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        // Example: id "t1" with only mask "X" set gives "new Widget.TimeEdit('t1', {mask: 'X'});";
        // with neither setting present the call is "new Widget.TimeEdit('t1');".
        utilRender.addOnLoadAttribute("new Widget.TimeEdit('"+ id +"'"+ makeOptions(options) +");");

        return textEditWidget.doRender();
    }

    /**
     * Gives the same output as the spin edit's builder: non-null entries become key: 'value' pairs
     * in HashMap iteration order, wrapped as ", {...}", and the buffer stays empty when none are
     * set.
     */
    private StringBuffer makeOptions(Map options) {
		StringBuffer retorno = new StringBuffer("");

		for(Iterator i = options.entrySet().iterator(); i.hasNext();){
			Map.Entry entry = (Map.Entry)i.next();

			if(entry.getValue() != null){
				if(retorno.length() > 0){
					retorno.append(", ");
				}

				retorno.append(entry.getKey() +": '"+ entry.getValue() +"'");
			}
		}

		if(retorno.length() > 0){
			return new StringBuffer(", {" + retorno + "}");
		}

		return retorno;
	}

}
