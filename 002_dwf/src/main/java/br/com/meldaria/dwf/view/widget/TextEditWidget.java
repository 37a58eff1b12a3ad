/*
 * Text editor widget made of label, input and text-area composites with data type "S"; several
 * other editors here embed it under the key textEdit.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class TextEditWidget extends AbstractWidget{

	public TextEditWidget() {
		super();
		this.addComposite("label", new LabelWidget(),true);
		this.addComposite("input", new InputWidget(),true);
		this.addComposite("textArea", new TextAreaWidget(),true);
		this.setDataType("S");
	}
	
	@Override
	public String getComponentType() {
		return "textEdit";
	}

}
