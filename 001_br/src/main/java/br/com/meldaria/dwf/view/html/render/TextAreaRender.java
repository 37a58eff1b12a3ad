/*
 * Renders a multi-line text field as a textarea wrapped with its label by AlignDecorator, and
 * queues a script that creates the client-side Widget.TextArea with a counter flag and a maximum
 * length. Plain attributes come from the renderable. When a controleVO is present it also supplies
 * events, inline style, label visibility and position, the counter flag and the maximum length,
 * which is the column size of the field bound to its sub-control. buildLabel renders the composite
 * label widget first, so it runs even when the label ends up hidden.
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
        
        // Defaults to "north" when the renderable gives no position; a controleVO property can
        // still override it below.
        String labelPosition = (String) renderable.getProperty("labelPosition") != null ? (String) renderable.getProperty("labelPosition") : "north";      
        
        
        Element label = buildLabel(renderable, id);

        Element textArea = new Element("textarea");
        textArea.setExpandWhenEmpty(true);

        textArea.setAttribute("id", id);
        textArea.setAttribute("name", (String) renderable.getProperty("name"));
        textArea.setAttribute("rows", (String) renderable.getProperty("rows"));
        textArea.setAttribute("cols", (String) renderable.getProperty("cols"));
        textArea.setAttribute("readonly", (String) renderable.getProperty("readOnly")); //readOnly
        textArea.setAttribute("selonfocus", (Boolean) renderable.getProperty("selonfocus"));
        // isprimesize is true when the property is absent or exactly "true", and false for any
        // other string.
        textArea.setAttribute("isprimesize",(renderable.getProperty("isprimesize") != null ? ((String) renderable.getProperty("isprimesize")).equals("true") ? Boolean.TRUE : Boolean.FALSE :Boolean.TRUE));
        textArea.setAttribute("onchange", (String) renderable.getProperty("onchange"));
        textArea.addContent((String) renderable.getProperty("value"));
        
        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        
        if(utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        String dimension;

        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        boolean showLabel = true;
        boolean showCounter = false;
        int maxLength = 0;
        // With a controleVO the label follows its showLabel property, and shows when the property
        // is absent. Without a controleVO it always shows.
        if (telaVO != null) {
            dimension = telaVO.getPropriedades("dimension") != null ? telaVO.getPropriedades("dimension").getValor() : null;
            
            utilRender.addEventos(telaVO, renderable, textArea);

            showLabel = telaVO.getPropriedades("showLabel") != null ? Boolean.valueOf(telaVO.getPropriedades("showLabel").getValor()).booleanValue() : true;

            labelPosition = telaVO.getPropriedades("labelPosition") != null ? telaVO.getPropriedades("labelPosition").getValor() : labelPosition;

            showCounter = telaVO.getPropriedades("showCounter") != null ? Boolean.valueOf(telaVO.getPropriedades("showCounter").getValor()).booleanValue() : false;

            // The sub-control must be a CampoTelaVO with a field and metadata. Its column size
            // becomes maxLength, and a size of 0 or less leaves maxLength out of the script
            // options.
            CampoTelaVO campoTela = (CampoTelaVO) telaVO.getSubControle();
            
            maxLength = campoTela.getCampo().getMetadata().getColumnSize();
            
            UtilRender.setInlineStyle(textArea, telaVO);            
        } else {
            dimension = (String) renderable.getProperty("dimension");

        }

        // Dimension splits the string into width and height, giving a style of the form
        // "width:W;height:H;". On the controleVO path this style attribute is set after
        // setInlineStyle has run.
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
        
        if (showLabel) {
            Integer labelLenght = (Integer) renderable.getProperty("label.lenght");
            if (labelLenght != null){
                decorator.setLabelLenght(labelLenght);
            }
            decorator.setLabel(label, labelPosition);
        }
        decorator.addElement(textArea, "textarea");
      
        // Example: showCounter true and column size 200 give "{showCounter: true, maxLength:
        // 200}"; without a controleVO the options are always "{showCounter: false}".
        StringBuffer options = new StringBuffer("{");
        options.append("showCounter: ").append(showCounter);
        options.append(maxLength > 0 ? ", maxLength: " + maxLength : "");
        options.append("}");

        utilRender.addOnLoadAttribute("new Widget.TextArea('"+ id + "', "+ options.toString() +");");
        return decorator.wrap();
    }

    /**
     * Label alignment is taken from the controleVO's labelAlign property, then from the
     * renderable's labelAlign, then defaults to "left". The label targets the textarea by id and
     * gets the id "label-" plus that id; required and caption come from the renderable.
     */
    private Element buildLabel(Renderable renderable, String id) {
        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        String labelAlign = null;
        if (telaVO != null){
            labelAlign = telaVO.getPropriedades("labelAlign") != null ? telaVO.getPropriedades("labelAlign").getValor() : null;
        }

        if (labelAlign == null){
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
