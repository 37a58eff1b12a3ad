/*
 * Radio edit widget built around one TextEditWidget composite keyed textEdit, with data type code
 * "S" and component type radioEdit.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class RadioEditWidget extends AbstractWidget{

	public RadioEditWidget() {
		super();
		this.addComposite("textEdit", new TextEditWidget(), true);
		this.setDataType("S");
	}
	
	@Override
	public String getComponentType() {
		return "radioEdit";
	}

}
