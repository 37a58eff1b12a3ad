/*
 * A div that identifies itself with the id "box-" plus the given id and the class "boxView";
 * getRootElement returns this same instance.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.xml.Element;

public class BoxView extends Element {
    private String id;

    public BoxView(String id) {
        super("div");
        this.id = id;
        this.setAttribute("id", "box-" + this.id);
        this.setAttribute("class", "boxView");
    }

    public Element getRootElement() {
        return this;
    }

    public String getId() {
        return this.id;
    }
}
