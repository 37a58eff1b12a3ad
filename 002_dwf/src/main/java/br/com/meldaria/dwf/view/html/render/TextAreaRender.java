/*
 * Renders a multi-line text field: a textarea with attributes copied from the renderable, plus an
 * optional label from the composed label widget, both arranged by AlignDecorator. When a
 * controleVO is present it supplies label visibility and position, size, the counter flag and the
 * maximum length. On load, a Widget.TextArea call is registered with showCounter and, when
 * positive, maxLength.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.Dimension;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.LabelWidget;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

public class TextAreaRender implements WidgetRender {

    public Element render(Renderable renderable) {

        String id = (String) renderable.getProperty("id");
        // labelPosition defaults to north here and can be replaced below by the controleVO's
        // labelPosition.
        String labelPosition = (String) renderable.getProperty("labelPosition") != null ? (String) renderable.getProperty("labelPosition") : "north";

        // The label is built before showLabel is known, so it is rendered even when it ends up not
        // shown.
        Element label = buildLabel(renderable, id);
        Element textArea = new Element("textarea");
        textArea.setExpandWhenEmpty(true);

        textArea.setAttribute("id", id);
        textArea.setAttribute("name", (String) renderable.getProperty("name"));
        textArea.setAttribute("rows", (String) renderable.getProperty("rows"));
        textArea.setAttribute("cols", (String) renderable.getProperty("cols"));
        textArea.setAttribute("readonly", (String) renderable.getProperty("readOnly"));
        textArea.setAttribute("selonfocus", (Boolean) renderable.getProperty("selonfocus"));
        // isprimesize defaults to TRUE when absent. When present, only the exact string "true"
        // gives TRUE and anything else gives FALSE.
        textArea.setAttribute("isprimesize", renderable.getProperty("isprimesize") != null ? ((String) renderable.getProperty("isprimesize")).equals("true") ? Boolean.TRUE : Boolean.FALSE : Boolean.TRUE);
        textArea.setAttribute("onchange", (String) renderable.getProperty("onchange"));
        textArea.addContent((String) renderable.getProperty("value"));

        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        boolean showLabel;

        String dimension;
        int maxLength = 0;
        boolean showCounter = false;
        // With a controleVO the label follows its showLabel property, and shows when the property
        // is absent. maxLength is the column size of the field behind the sub-control, which must be a
        // CampoTelaVO. Without a controleVO the label always shows and there is no maxLength.
        if (telaVO != null) {
            dimension = telaVO.getPropriedades("dimension") != null ? telaVO.getPropriedades("dimension").getValor() : null;
            //Adiciona os eventos no campo.
            utilRender.addEventos(telaVO, renderable, textArea);
            showLabel = telaVO.getPropriedades("showLabel") != null ? Boolean.valueOf(telaVO.getPropriedades("showLabel").getValor()).booleanValue() : true;
            labelPosition = telaVO.getPropriedades("labelPosition") != null ? telaVO.getPropriedades("labelPosition").getValor() : labelPosition;
            // Boolean.valueOf(String) is true only for "true", ignoring case, and its result is
            // unboxed into showCounter.
            showCounter = telaVO.getPropriedades("showCounter") !=null ? Boolean.valueOf(telaVO.getPropriedades("showCounter").getValor()) : false;
            CampoTelaVO campoTela = (CampoTelaVO) telaVO.getSubControle();
            maxLength = campoTela.getCampo().getMetadata().getColumnSize();
            UtilRender.setInlineStyle(textArea, telaVO);
        } else {
            dimension = (String) renderable.getProperty("dimension");
            showLabel = true;
        }
        // This runs after setInlineStyle, so the textarea's style attribute is set again, here
        // from the parsed width and height.
        if (dimension != null) {
            Dimension dim = new Dimension(dimension);
            StringBuffer style = new StringBuffer("width:");
            style.append(dim.getWidth());
            style.append(";height:");
            style.append(dim.getHeight());
            style.append(";");
            textArea.setAttribute("style", style.toString());
        }

        AlignDecorator decorator = new AlignDecorator(id);
        // When showLabel is false, setLabel is never called, and the decorator wraps the textarea
        // alone.
        if (showLabel) {
            Integer labelLenght = (Integer) renderable.getProperty("label.lenght");
            if (labelLenght != null) {
                decorator.setLabelLenght(labelLenght);
            }
            decorator.setLabel(label, labelPosition);
        }
        decorator.addElement(textArea, "textarea");

        StringBuffer options = new StringBuffer("{");
        options
        .append("showCounter: ")
        .append(showCounter);

        // Example: with showCounter false and a column size of 200 this gives {showCounter: false,
        // maxLength: 200}. Without a controleVO, maxLength stays 0 and the literal is
        // {showCounter: false}.
        options.append(maxLength > 0 ? ", maxLength: " + maxLength:"");
        options.append("}");
        
        // For id obs without a controleVO, this registers new Widget.TextArea('obs', {showCounter:
        // false}).
        utilRender.addOnLoadAttribute("new Widget.TextArea('" + id + "', "+options.toString()+");");

        return decorator.wrap();
    }

    /**
     * Renders the label with the caption, required flag, id label- followed by the field id, and
     * the field id as target. Alignment comes from the controleVO's labelAlign first, then the
     * renderable's labelAlign, then left.
     */
    private Element buildLabel(Renderable renderable, String id) {
        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");

        String labelAlign = null;
        if (telaVO != null) {
            labelAlign = telaVO.getPropriedades("labelAlign") != null ? telaVO.getPropriedades("labelAlign").getValor() : null;
        }

        if (labelAlign == null) {
            labelAlign = (String) renderable.getProperty("labelAlign") != null ? (String) renderable.getProperty("labelAlign") : "left";
        }

        LabelWidget labelWidget = (LabelWidget) renderable.getComposite("label");
        labelWidget.setProperty("caption", (String) renderable.getProperty("label"));
        labelWidget.setProperty("required", (Boolean) renderable.getProperty("required"));
        labelWidget.setProperty("id", "label-" + id);
        labelWidget.setProperty("target", id);
        labelWidget.setProperty("align", labelAlign);

        return labelWidget.doRender();
    }
}
