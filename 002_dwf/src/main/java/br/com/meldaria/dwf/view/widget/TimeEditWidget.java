/*
 * Time editor widget that embeds a TextEditWidget under textEdit and sets data type "T", with
 * component type timeEdit.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class TimeEditWidget extends AbstractWidget{

	public TimeEditWidget() {
		super();
		this.addComposite("textEdit",new TextEditWidget(),true);
		this.setDataType("T");
	}
	
	@Override
	public String getComponentType() {
		return "timeEdit";
	}

}
