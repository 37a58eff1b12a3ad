/*
 * Search edit widget wrapping one TextEditWidget composite; both the inner editor and this widget
 * get data type "I".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class SearchEditWidget extends AbstractWidget{

	public SearchEditWidget() {
		super();
		AbstractWidget textEdit = new TextEditWidget();
		// Set before registration, replacing the "S" that TextEditWidget's constructor assigns.
		textEdit.setDataType("I");
		this.addComposite("textEdit",textEdit,true);
		this.setDataType("I");
	}
	
	@Override
	public String getComponentType() {
		return "searchEdit";
	}

}
