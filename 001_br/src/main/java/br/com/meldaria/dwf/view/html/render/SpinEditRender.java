/*
 * Renders a spin edit as the HTML of its composite text edit and queues a script line that creates
 * the client-side Widget.SpinEdit for the same id. Range, step and data type come from the screen
 * control's properties when a controleVO is present, otherwise from the renderable's own
 * properties; mask settings always come from the renderable. makeOptions turns the non-null
 * settings into the object literal passed as the script's second argument.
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

public class SpinEditRender implements WidgetRender {

    public Element render(Renderable renderable) {

        String id = (String) renderable.getProperty("id");
        Integer labelLenght = (Integer) renderable.getProperty("label.lenght");
        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");

        String mask = (String) renderable.getProperty("mask");
        String aplyMaskOnAssign = (String) renderable.getProperty("aplyMaskOnAssign");
        String minValue = null;
        String maxValue = null;
        String increment = null;
        String dataType = null;
        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        
        // When a controleVO exists its properties win, and any minValue, maxValue, increment or
        // dataType set on the renderable is ignored; a missing property leaves that value null.
        if (telaVO != null) {
        	minValue = telaVO.getPropriedades("minValue") != null ? telaVO.getPropriedades("minValue").getValor() : null;
        	maxValue = telaVO.getPropriedades("maxValue") != null ? telaVO.getPropriedades("maxValue").getValor() : null;
        	increment = telaVO.getPropriedades("increment") != null ? telaVO.getPropriedades("increment").getValor() : null;
        	dataType = telaVO.getPropriedades("dataType") != null ? telaVO.getPropriedades("dataType").getValor() : null;
        } else{
        	minValue = (String) renderable.getProperty("minValue");
        	maxValue = (String) renderable.getProperty("maxValue");
        	increment = (String) renderable.getProperty("increment");
        	dataType = (String) renderable.getProperty("dataType");
        }
        
       

        TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");

        if (labelLenght != null){
            textEditWidget.setProperty("label.lenght", labelLenght);
        }

        // Without a utilRender on the renderable, the one registered for the parent control number
        // is used, so the script joins that screen's on-load code.
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }
        
        Map options = new HashMap();
        
        options.put("minValue", minValue);
        options.put("maxValue", maxValue);
        options.put("increment", increment);
        options.put("dataType", dataType);
        options.put("mask", mask);
        options.put("aplyMaskOnAssign", aplyMaskOnAssign);

        // Only the script is queued here; the returned element is just the text edit's own
        // rendering.
        utilRender.addOnLoadAttribute("new Widget.SpinEdit('" + id +"'"+  makeOptions(options) + ");");
        return textEditWidget.doRender();
    }

    /**
     * Builds ", {key: 'value', ...}" from the non-null entries, or an empty buffer when all are
     * null, so the caller's script gets no second argument. Example: minValue "0" and maxValue
     * "10" give ", {minValue: '0', maxValue: '10'}", with keys in HashMap iteration order rather
     * than insertion order.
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
