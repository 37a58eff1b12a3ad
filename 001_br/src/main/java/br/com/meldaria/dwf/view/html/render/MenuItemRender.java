/*
 * Renders one menu entry as an li, with a link when an action is set and plain text when it is
 * not. Child widgets are rendered recursively into a nested ul.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;

import java.util.Collection;
import java.util.Iterator;

public class MenuItemRender
    implements WidgetRender
{

    public Element render(Renderable renderable)
    {
        String label = (String)renderable.getProperty("label");
        String action = (String)renderable.getProperty("action");

        // A blank or missing label is rejected with an exception naming this render class.
        if(Validator.isBlankOrNull(label))
            throw new IllegalArgumentException((new StringBuilder("Propriedade label requerida no render ")).append(getClass().getName()).toString());
        Element item = new Element("li");
        // The action is used unchanged as the link's href.
        if(!Validator.isBlankOrNull(action))
        {
            Element link = new Element("a");
            link.setAttribute("href", action);
            link.addContent(label);
            item.addContent(link);
        } else
        {
            item.addContent(label);
        }
        Collection childs = renderable.getChilds();
        // Children are rendered in collection order into one ul, and no ul is added for an item
        // without children.
        if(childs.size() > 0)
        {
            Element sub = new Element("ul");
            for(Iterator ite = childs.iterator(); ite.hasNext();)
            {
                AbstractWidget widget = (AbstractWidget)ite.next();
                sub.addContent(widget.doRender());
            }

            item.addContent(sub);
        }
        return item;
    }
}
