/*
 * Lays out a label and a list of elements as an HTML ul whose id is "box-" plus the given id, with
 * each piece wrapped in its own li. Callers register the label and its position with setLabel,
 * queue elements with addElement or addElements, and may set a pixel width for the label. They
 * then call wrap, which appends the li items to this element and returns it. wrap adds content on
 * every call, so it is meant to run once. The label position decides both the order of the items
 * and a "label-" class on the ul.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AlignDecorator extends Element {
    private Element label;
    private String labelPosition;
    /**
     * Each entry is a HashMap with the keys "element" and "cssClass", which wrapElements reads
     * back.
     */
    private Collection elements = new ArrayList();
    private int labelLenght;

    public AlignDecorator(String id) {
        super("ul");
        this.setAttribute("id", "box-" + id);
    }

    public void setLabel(Element element, String position) {
        this.label = element;
        this.labelPosition = position;
    }

    public Element getLabel() {
        return this.label;
    }

    public String getLabelPosition() {
        return this.labelPosition;
    }

    public void addElement(Element element, String cssClass) {
        HashMap elMap = new HashMap();
        elMap.put("element", element);
        elMap.put("cssClass", cssClass);
        this.elements.add(elMap);
    }

    public void addElements(Collection elements) {
        Iterator iter = elements.iterator();

        while(iter.hasNext()) {
            // Every item must be an Element, or the cast throws ClassCastException; items added
            // this way get an empty css class.
            Element element = (Element)iter.next();
            this.addElement(element, "");
        }

    }

    public Collection getElements() {
        return this.elements;
    }

    public Element wrap() {
        if (this.label != null) {
            // A position containing "south" or "east", such as "east" or "southwest", puts the
            // elements before the label. Any other position, including null, puts the label first.
            if (this.labelPosition != null && (this.labelPosition.indexOf("south") >= 0 || this.labelPosition.indexOf("east") >= 0)) {
                this.addContent(this.wrapElements());
                this.addContent(this.wrapLabel());
            } else {
                this.addContent(this.wrapLabel());
                this.addContent(this.wrapElements());
            }
        } else {
            this.setAttribute("class", "no-label");
            this.addContent(this.wrapElements());
        }

        return this;
    }

    private Collection wrapElements() {
        Collection wrappedElements = new ArrayList();

        Element element;
        for(Iterator iter = this.elements.iterator(); iter.hasNext(); wrappedElements.add(element)) {
            HashMap elMap = (HashMap)iter.next();
            element = ((Element)(new Element("li")).setAttribute("class", (String)elMap.get("cssClass"))).setContent((Element)elMap.get("element"));
        }

        return wrappedElements;
    }

    private Element wrapLabel() {
        // With a label but no position, an empty li stands in for the label and no "label-" class
        // is set on the ul.
        if (this.label != null && this.labelPosition != null) {
            this.setAttribute("class", "label-" + this.labelPosition);
            Element liElement = new Element("li");
            liElement.setAttribute("class", "label");
            liElement.setContent(this.label);
            if (this.labelLenght > 0) {
                liElement.setAttribute("style", "width:" + this.labelLenght + "px");
            }

            return liElement;
        } else {
            return new Element("li");
        }
    }

    public void setLabelLenght(int labelLenght) {
        this.labelLenght = labelLenght;
    }
}
