/*
 * Multi-line text widget with one LabelWidget composite keyed label, data type "S" and component
 * type textArea.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class TextAreaWidget extends AbstractWidget{

	public TextAreaWidget() {
		super();
		this.addComposite("label", new LabelWidget(),true);
		this.setDataType("S");
	}
	
	@Override
	public String getComponentType() {
		return "textArea";
	}

}
