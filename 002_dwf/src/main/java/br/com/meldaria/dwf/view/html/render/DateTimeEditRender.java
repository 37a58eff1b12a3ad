/*
 * Renders a combined date-and-time editor by rendering its two composite widgets, a date edit and
 * a time edit, and merging their output into one AlignDecorator keyed by this widget's id. Before
 * doRender is called, each sub-widget receives a derived id, the shared UtilRender and its own
 * value. The date widget's label then becomes the single label, and every non-label element from
 * both widgets, date first, is cloned into the new decorator.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.dwf.view.widget.DateEditWidget;
import br.com.meldaria.dwf.view.widget.TimeEditWidget;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DateTimeEditRender implements WidgetRender {

    public DateTimeEditRender() {
        super();
    }

    @Override
    public Element render(Renderable renderable) {
        String valueDate;
        String id = ((String) renderable.getProperty("id"));
        String labelAlign = ((String) renderable.getProperty("labelAlign"));
        String labelPosition = ((String) renderable.getProperty("labelPosition"));
        valueDate = ((String) renderable.getProperty("valueDate"));
        String valueTime = ((String) renderable.getProperty("valueTime"));
        // Blank or missing label settings fall back to right alignment and the west position.
        if(Validator.isBlankOrNull(labelAlign)) {
            labelAlign = "right";
        }

        if(Validator.isBlankOrNull(labelPosition)) {
            labelPosition = "west";
        }

        UtilRender utilRender = ((UtilRender) renderable.getProperty("utilRender"));
        // When no UtilRender was handed down, one is obtained from the parent control number, so
        // both sub-widgets get the same instance.
        if(utilRender == null) {
            utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
        }

        DateEditWidget dateEditWidget = ((DateEditWidget) renderable.getComposite("dateEdit"));
        // Prefixing keeps the two inner editors distinct: an id of dt1 gives compositeDate-dt1 and
        // compositeTime-dt1.
        dateEditWidget.setProperty("id", ("compositeDate-" + id));
        dateEditWidget.setProperty("utilRender", utilRender);
        dateEditWidget.setProperty("value", valueDate);
        TimeEditWidget timeEditWidget = ((TimeEditWidget) renderable.getComposite("timeEdit"));
        timeEditWidget.setProperty("id", ("compositeTime-" + id));
        timeEditWidget.setProperty("utilRender", utilRender);
        timeEditWidget.setProperty("value", valueTime);
        AlignDecorator decorator = new AlignDecorator(id);
        Integer labelLenght = ((Integer) renderable.getProperty("label.lenght"));
        if(labelLenght != null) {
            decorator.setLabelLenght(labelLenght);
        }

        // Both sub-widgets must render to an AlignDecorator, or these casts throw
        // ClassCastException.
        AlignDecorator dateDecorator = ((AlignDecorator) dateEditWidget.doRender());
        AlignDecorator timeDecorator = ((AlignDecorator) timeEditWidget.doRender());
        // Only the date editor's label is kept, as a clone, and the time editor's label is
        // dropped.
        decorator.setLabel(((Element) dateDecorator.getLabel().clone()), labelPosition);
        Collection dateKids = dateDecorator.getElements();
        Iterator dateIterator = dateKids.iterator();
        while(dateIterator.hasNext()) {
            Object dateKid = dateIterator.next();
            // Each entry is a map holding the rendered element under element and its CSS class
            // under cssClass; label elements are skipped because the combined label was set above.
            Element dateElement = ((Element) ((HashMap) dateKid).get("element"));
            if(!"label".equals(dateElement.getName())) {
                decorator.addElement(((Element) dateElement.clone()), ((String) ((HashMap) dateKid).get("cssClass")));
            }
        }

        Collection timeKids = timeDecorator.getElements();
        Iterator timeIterator = timeKids.iterator();
        while(timeIterator.hasNext()) {
            Object timeKid = timeIterator.next();
            Element timeElement = ((Element) ((HashMap) timeKid).get("element"));
            if(!"label".equals(timeElement.getName())) {
                decorator.addElement(((Element) timeElement.clone()), ((String) ((HashMap) timeKid).get("cssClass")));
            }
        }

        return decorator.wrap();
    }
}
