/*
 * Renders a spin-edit control in two parts: the HTML comes from the composed text-edit widget, and
 * a client-side Widget.SpinEdit constructor call is registered to run on page load. Range, step
 * and data type come from the control's screen properties when a controleVO is present, and from
 * the renderable's own properties otherwise. The mask settings always come from the renderable.
 * makeOptions turns the collected settings into an object literal that is appended to the
 * constructor call.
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
        Integer labelLength = (Integer) renderable.getProperty("label.lenght");
        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        String mask = (String) renderable.getProperty("mask");
        String aplyMaskOnAssign = (String) renderable.getProperty("aplyMaskOnAssign");


        String minValue;
        String maxValue;
        String increment;
        String dataType;

        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        // Each setting is null-checked before getValor is called. A missing property therefore
        // yields null, and makeOptions later drops it instead of failing.
        if (telaVO != null) {
            minValue = telaVO.getPropriedades("minValue") != null ? telaVO.getPropriedades("minValue").getValor() : null;
            maxValue = telaVO.getPropriedades("maxValue") != null ? telaVO.getPropriedades("maxValue").getValor() : null;
            increment = telaVO.getPropriedades("increment") != null ? telaVO.getPropriedades("increment").getValor() : null;
            dataType = telaVO.getPropriedades("dataType") != null ? telaVO.getPropriedades("dataType").getValor() : null;
        } else {
            minValue = (String) renderable.getProperty("minValue");
            maxValue = (String) renderable.getProperty("maxValue");
            increment = (String) renderable.getProperty("increment");
            dataType = (String) renderable.getProperty("dataType");
        }

        TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");


        // The label length is copied onto the composed text edit only when given, and before its
        // doRender runs at the end of this method.
        if (labelLength != null) {
            textEditWidget.setProperty("label.lenght", labelLength);
        }

        // When no UtilRender is passed in, one is obtained from the parent control's number.
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        // Null values are allowed here because makeOptions skips them. HashMap keeps no insertion
        // order, so the keys may appear in any order in the literal.
        Map options = new HashMap();
        options.put("minValue", minValue);
        options.put("maxValue", maxValue);
        options.put("increment", increment);
        options.put("dataType", dataType);
        options.put("mask", mask);
        options.put("aplyMaskOnAssign", aplyMaskOnAssign);
        // Example: for id qtd with only minValue 0 and increment 1 set, this registers new
        // Widget.SpinEdit('qtd', {minValue: '0', increment: '1'}), with the pairs in map order.
        // With every value null it registers new Widget.SpinEdit('qtd').
        utilRender.addOnLoadAttribute("new Widget.SpinEdit('" + id + "'" + makeOptions(options) + ");");

        return textEditWidget.doRender();
    }


    /**
     * Each non-null entry becomes key: 'value', and the entries are joined by commas and wrapped
     * as ", {...}" so the result follows the id argument directly. When every value is null the
     * buffer is returned empty.
     */
    private StringBuffer makeOptions(Map options) {
        StringBuffer retorno = new StringBuffer("");
        for (Iterator i = options.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() != null) {
                // The separator goes before every written entry except the first, so skipped nulls
                // leave no stray commas.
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
