/*
 * Renders a radio button by reusing the "textEdit" composite with its type set to "radio", copying
 * the checked flag and value onto its inner "input" composite. It fills in default label
 * placement, then delegates the markup to the text edit widget.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.widget.LabelWidget;
import br.com.meldaria.dwf.view.widget.TextEditWidget;

public class RadioEditRender implements WidgetRender {

	@Override
	public Element render(Renderable renderable) {
		TextEditWidget textEditWidget = (TextEditWidget) renderable.getComposite("textEdit");
		textEditWidget.setProperty("type", "radio");

		LabelWidget labelWidget = (LabelWidget) textEditWidget.getComposite("label");
		String value = (String) renderable.getProperty("value");

		Boolean selected = (Boolean) renderable.getProperty("checked");

		String id = (String) renderable.getProperty("id");

		// The null check must come first: comparing a null Boolean with true would unbox it and
		// throw. A false flag sets nothing.
		if ((selected != null) && (selected == true)) {
			textEditWidget.getComposite("input").setProperty("checked", selected);
		}

		if (value != null) {
			textEditWidget.getComposite("input").setProperty("value", value);
		}

		String labelAlign = (String) renderable.getProperty("labelAlign");
		String labelPosition = (String) renderable.getProperty("labelPosition");

		// Blank or missing placement falls back to a label on the east side, aligned left.
		if (Validator.isBlankOrNull(labelAlign)) {
			labelAlign = "left";
		}

		if (Validator.isBlankOrNull(labelPosition)) {
			labelPosition = "east";
		}

		textEditWidget.setProperty("labelAlign", labelAlign);
		textEditWidget.setProperty("labelPosition", labelPosition);

		// The label's finalizador is set to an empty string before the text edit widget renders.
		labelWidget.setFinalizador("");

		return textEditWidget.doRender();
	}

}
