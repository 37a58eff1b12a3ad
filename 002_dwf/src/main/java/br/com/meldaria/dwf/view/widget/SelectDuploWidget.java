/*
 * Dual-list selection widget built from a root panel, two ComboEditWidget lists keyed available
 * and chosen, a FieldSetWidget for each, and data type "S".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class SelectDuploWidget extends AbstractWidget {
	public SelectDuploWidget() {
		// Unlike most widgets here, these composites use the two-argument addComposite, without
		// the true flag.
		this.addComposite("panelRoot", new PanelWidget());
		this.addComposite("available", new ComboEditWidget());
		this.addComposite("fieldSetAvailable", new FieldSetWidget());
		this.addComposite("chosen", new ComboEditWidget());
		this.addComposite("fieldSetChosen", new FieldSetWidget());
		this.setDataType("S");
	}

	@Override
	public String getComponentType() {
		return "selectDuplo";
	}
}
