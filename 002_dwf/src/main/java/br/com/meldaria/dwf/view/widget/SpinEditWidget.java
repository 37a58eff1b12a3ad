/*
 * Spin editor widget holding one TextEditWidget composite keyed textEdit, with data type "I" and
 * component type spinEdit.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class SpinEditWidget extends AbstractWidget {
	public SpinEditWidget() {
		addComposite("textEdit", new TextEditWidget(), true);
		setDataType("I");
	}

	@Override
	public String getComponentType() {
		return "spinEdit";
	}

}
