/*
 * Builds a tab container: a div with the given id, holding a ul of tab labels and a div of tab
 * contents, with one label and one panel box per child. Each child is cast to TabPanelWidget and
 * is given the same UtilRender before it renders, so scripts from panel content go to the
 * collection that also receives the Widget.Tabs call registered here. automaticResize comes from
 * the controleVO when present, otherwise from the renderable, and defaults to true.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.TabPanelWidget;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class TabsRender implements WidgetRender {

    public Element render(Renderable renderable) {
        String id = (String) renderable.getProperty("id");


        ControleTelaVO telaVO = (ControleTelaVO) renderable.getProperty("controleVO");
        // When a controleVO is present, the renderable's own automaticResize property is ignored,
        // even if the controleVO does not define it.
        boolean automaticResize = true;
        if (telaVO != null) {
            PropriedadeControleVO automaticResizeProp = telaVO.getPropriedades("automaticResize");
            if (automaticResizeProp != null) {
                // new Boolean(String) is true only for "true", ignoring case, so any other text
                // turns resizing off.
                automaticResize = new Boolean(automaticResizeProp.getValor()).booleanValue();
            }
        } else if (renderable.getProperty("automaticResize") != null) {
            automaticResize = ((Boolean) renderable.getProperty("automaticResize")).booleanValue();
        }


        // The id is required because it names both the container div and the target of the script.
        // A blank id stops the render before anything is registered or built.
        if (Validator.isBlankOrNull(id)) {
            throw new IllegalArgumentException("Propriedade id requerida no render "
                    + this.getClass().getName());
        }

        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        // The parent control number is used twice: to find a UtilRender and to name the variable
        // assigned below.
        BigDecimal nuControle = UtilRender.getNumControlePai(renderable);
        if (utilRender == null) {
            utilRender = UtilRender.getUtilRender(nuControle);
        }

        if (nuControle != null) {

            // Example: with parent number 12 and id abas, this registers tabs_12 = new
            // Widget.Tabs('abas',{automaticResize:true}). Without a parent number, the new
            // instance is not assigned to anything.
            utilRender.addOnLoadAttribute(" tabs_" + nuControle + " = new Widget.Tabs('" + id + "',{automaticResize:" + automaticResize + "});");
        } else {
            utilRender.addOnLoadAttribute("new Widget.Tabs('" + id + "',{automaticResize:" + automaticResize + "});");
        }


        Element divTab = new Element("div");
        divTab.setAttribute("class", "tabs");
        divTab.setAttribute("id", id);
        Element labels = new Element("ul");
        labels.setAttribute("class", "tabsLabels");
        Element tabs = new Element("div");
        tabs.setAttribute("class", "tabsContents");
        divTab.addContent(labels);
        divTab.addContent(tabs);

        Collection childs = renderable.getChilds();
        int i = 0;
        for (Iterator ite = childs.iterator(); ite.hasNext();) {
            TabPanelWidget tabPanel = (TabPanelWidget) ite.next();
            tabPanel.setProperty("utilRender", utilRender);

            //Conteudo do painel (box)
            String idPanel = "tabPanel-" + (String) tabPanel.getProperty("id");

            //Label (item)
            boolean active = "true".equals((String) tabPanel.getProperty("active"));


            Element item = new Element("li");
            item.setAttribute("class", "tabLabel");
            item.setAttribute("id", "label_" + (String) tabPanel.getProperty("id"));

            ControleTelaVO abaTelaVO = (ControleTelaVO) tabPanel.getProperty("controleVO");

            if (abaTelaVO != null) {
                // Only the child's own controleVO is read for tabClick, and its value is used
                // verbatim as the onclick handler.
                PropriedadeControleVO onClickProperty = abaTelaVO.getPropriedades("tabClick");
                if (onClickProperty != null) {
                    item.setAttribute("onclick", onClickProperty.getValor());
                }
            }

            item.incrementAttribute("class", active ? " active" : " inactive");

            Element label = new Element("label");
            label.setAttribute("for", "box-" + idPanel);
            label.setAttribute("accesskey", (String) tabPanel.getProperty("accessKey"));

            Element labelSpan = new Element("span");
            labelSpan.addContent((String) tabPanel.getProperty("label"));
            label.addContent(labelSpan);
            item.addContent(label);
            labels.addContent(item);

            //Aba (box)
            BoxView box = new BoxView(idPanel);
            box.setAttribute("class", "tabPanel");
            box.incrementAttribute("class", active ? " visible" : " hidden");

            String orientation = (String) tabPanel.getProperty("orientation");

            String cssOrient;
            // An orientation of H, in either case, gives a horizontal panel. A null or any other
            // value gives a vertical one.
            if ((orientation != null) && (orientation.equalsIgnoreCase("H"))) {
                cssOrient = " horizontal";
            } else {
                cssOrient = " vertical";
            }

            box.incrementAttribute("class", cssOrient);
            // The child renders only here, after it has received utilRender, so any scripts it
            // adds are registered after the Tabs constructor call above.
            box.addContent(tabPanel.doRender());

            Element brClear = (Element) new Element("br").setAttribute("class", "clear");
            box.addContent(brClear);

            tabs.addContent(box);

            i++;
        }
        // A trailing br with class clear closes the contents div after all panels, in addition to
        // the br that ends each panel box.
        Element brClear = new Element("br");
        brClear.setAttribute("class", "clear");
        tabs.addContent(brClear);

        return divTab;
    }
}
