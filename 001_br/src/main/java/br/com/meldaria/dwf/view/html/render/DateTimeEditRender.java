/*
 * Builds one date-and-time edit control out of two child widgets, a date edit and a time edit. The
 * render method gives each child its id, value and the shared render helper, then renders both. It
 * keeps the date child's label and adds the other elements of both children into one
 * AlignDecorator, which is wrapped as the result. Child ids come from this control's id, so id "x"
 * gives "compositeDate-x" and "compositeTime-x".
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
	
	
	@Override
	public Element render(Renderable renderable) {
		String id = (String) renderable.getProperty("id");
		String labelAlign = (String) renderable.getProperty("labelAlign");
		String labelPosition = (String) renderable.getProperty("labelPosition");
		String valueDate = (String) renderable.getProperty("valueDate");
		String valueTime = (String) renderable.getProperty("valueTime");
		
		// A missing or blank value falls back to a default: labels align right and sit west of the
		// inputs.
		if (Validator.isBlankOrNull(labelAlign)) {
			labelAlign = "right";
		}
		
		if (Validator.isBlankOrNull(labelPosition)) {
			labelPosition = "west";
		}
		
		// A helper passed down by the parent is reused. Otherwise one is looked up by the parent
		// control number, and both children get that same helper.
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}

		DateEditWidget dateEditWidget = (DateEditWidget) renderable.getComposite("dateEdit");
		dateEditWidget.setProperty("id", "compositeDate-" + id);
		dateEditWidget.setProperty("utilRender", utilRender);
		dateEditWidget.setProperty("value", valueDate);
		
		TimeEditWidget timeEditWidget = (TimeEditWidget) renderable.getComposite("timeEdit");
		timeEditWidget.setProperty("id", "compositeTime-" + id);
		timeEditWidget.setProperty("utilRender", utilRender);
		timeEditWidget.setProperty("value", valueTime);
		
		AlignDecorator decorator = new AlignDecorator(id);
		
		// The label length is set only when the property is given; otherwise the decorator keeps
		// its own default.
		Integer labelLenght = (Integer) renderable.getProperty("label.lenght");
		if (labelLenght != null) {
			decorator.setLabelLenght(labelLenght);
		}
		
		// Both children are rendered only after their properties are set. Each result is cast to
		// AlignDecorator, so each child's render must return one.
		AlignDecorator dateDecorator = (AlignDecorator) dateEditWidget.doRender();
		AlignDecorator timeDecorator = (AlignDecorator) timeEditWidget.doRender();
		
		// Only the date child's label is kept, as a clone, and it becomes the single label of the
		// combined control.
		decorator.setLabel((Element) dateDecorator.getLabel().clone(), labelPosition);
		
		// Each entry is a map with the element under "element" and its CSS class under "cssClass".
		// Entries not named "label" are cloned and appended, with the date parts before the time
		// parts.
		Collection dateKids = dateDecorator.getElements();
		Iterator iter = dateKids.iterator();
		while (iter.hasNext()) {
			HashMap dateKid = (HashMap) iter.next(); 
			Element dateElement = (Element) dateKid.get("element");
			if (dateElement.getName() != "label") {
				decorator.addElement((Element) dateElement.clone(), (String) dateKid.get("cssClass"));
			}
		}
		
		Collection timeKids = timeDecorator.getElements();
		Iterator iter1 = timeKids.iterator();
		while (iter1.hasNext()) {
			HashMap timeKid = (HashMap) iter1.next(); 
			Element timeElement = (Element) timeKid.get("element");
			if (timeElement.getName() != "label") {
				decorator.addElement((Element) timeElement.clone(), (String) timeKid.get("cssClass"));
			}
		}
		
		return decorator.wrap();
	}
	
}
