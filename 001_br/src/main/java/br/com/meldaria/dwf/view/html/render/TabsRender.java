/*
 * Renders a tab set: a div holding a list of tab labels and a container of tab panels, one label
 * and one panel per child, and every child must be a TabPanelWidget. It also queues a script that
 * creates the client-side Widget.Tabs with an automaticResize flag, storing it in a variable named
 * after the parent control number when there is one. Each child's active property decides whether
 * its label is marked active and its panel visible. Every child gets the same UtilRender, so all
 * their scripts go to one place.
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
        // automaticResize defaults to true. A controleVO property is parsed so that only "true",
        // in any case, keeps it true; without a controleVO a Boolean renderable property is used
        // instead.
        boolean automaticResize = true;
        if (telaVO != null) {
            PropriedadeControleVO automaticResizeProp = telaVO.getPropriedades("automaticResize");
            if (automaticResizeProp != null) {
                automaticResize = new Boolean(automaticResizeProp.getValor()).booleanValue();
            }
        } else if (renderable.getProperty("automaticResize") != null) {
            automaticResize = ((Boolean) renderable.getProperty("automaticResize")).booleanValue();
        }

        // A blank or null id throws, since it becomes the id of the tab div and the script's first
        // argument.
        if (Validator.isBlankOrNull(id)) {
            throw new IllegalArgumentException("Propriedade id requerida no render " + this.getClass().getName());
        }

        UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
        BigDecimal nuControle = UtilRender.getNumControlePai(renderable);
        if(utilRender == null) {
            utilRender = UtilRender.getUtilRender(nuControle);
        }
        // Example: parent number 12 and id "abas" give " tabs_12 = new
        // Widget.Tabs('abas',{automaticResize:true});"; with no parent number the widget is
        // created without a variable.
        if (nuControle!= null){
            utilRender.addOnLoadAttribute(" tabs_" + nuControle + " = new Widget.Tabs('" + id + "',{automaticResize:"+automaticResize+"});");
        }else{
            utilRender.addOnLoadAttribute("new Widget.Tabs('" + id + "',{automaticResize:"+automaticResize+"});");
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
        Element label;
        Element item;
        for (Iterator ite = childs.iterator(); ite.hasNext();) {
            TabPanelWidget tabPanel = (TabPanelWidget) ite.next();
            tabPanel.setProperty("utilRender", utilRender);
            // Panel ids are prefixed "tabPanel-". The label's for attribute points at "box-" plus
            // that id, while the label item uses "label_" plus the raw child id.
            String idPanel = "tabPanel-" + (String) tabPanel.getProperty("id");

            // Only the exact string "true" marks a tab active; nothing stops several children, or
            // none, from being active.
            boolean active = "true".equals((String) tabPanel.getProperty("active"));

            item = new Element("li");
            item.setAttribute("class", "tabLabel");
            item.setAttribute("id", "label_" + (String) tabPanel.getProperty("id"));
            ControleTelaVO abaTelaVO = (ControleTelaVO) tabPanel.getProperty("controleVO");
            // When the child has a controleVO, its tabClick property becomes the label's onclick
            // handler verbatim.
            if (abaTelaVO != null) {
                PropriedadeControleVO onClickProperty = abaTelaVO.getPropriedades("tabClick");
                if (onClickProperty != null) {
                    item.setAttribute("onclick", onClickProperty.getValor());
                }

            }

            item.incrementAttribute("class", active ? " active" : " inactive");

            label = new Element("label");
            label.setAttribute("for", "box-" + idPanel);
            label.setAttribute("accesskey", (String) tabPanel.getProperty("accessKey"));

            Element labelSpan = new Element("span");
            labelSpan.addContent((String) tabPanel.getProperty("label"));

            label.addContent(labelSpan);
            item.addContent(label);
            labels.addContent(item);

            BoxView box = new BoxView(idPanel);
            box.setAttribute("class", "tabPanel");
            box.incrementAttribute("class", active ? " visible" : " hidden");
            String cssOrient;
            String orientation = (String) tabPanel.getProperty("orientation");
            // "H" in any case gives a horizontal panel; null or any other value gives vertical.
            if (orientation != null && orientation.equalsIgnoreCase("H")) {
                cssOrient = " horizontal";
            } else {
                cssOrient = " vertical"; //default
            }
            box.incrementAttribute("class", cssOrient);

            box.addContent(tabPanel.doRender());
            // A clearing br ends each panel, and another ends the contents div after the loop.
            Element brClear = (Element)new Element("br").setAttribute("class", "clear");
            box.addContent(brClear);

            tabs.addContent(box);
            i++;
        }

        Element brClear = new Element("br");
        brClear.setAttribute("class", "clear");

        tabs.addContent(brClear);

        return divTab;
    }


}
