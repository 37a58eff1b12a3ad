/*
 * Assembles a grid configuration view with three buttons, four panels, two field sets, a
 * SelectDuploWidget and three text edits, and reports "configGridScreen".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ConfigGridScreenWidget extends AbstractWidget
{

	public ConfigGridScreenWidget()
	{
		
		// Only the three buttons pass true to addComposite; every other child uses the
		// two-argument form.
		addComposite("btnFechar", new ButtonWidget(), true);
		addComposite("btnSaveAndApply", new ButtonWidget(), true );
		addComposite("btnSalvar", new ButtonWidget(), true);
		addComposite("panRoot", new PanelWidget());
		addComposite("panSelect", new PanelWidget());
		addComposite("panCampos", new PanelWidget());
		addComposite("panBotoes", new PanelWidget());
		addComposite("fildsScreen", new FieldSetWidget());
		addComposite("selectDuplo", new SelectDuploWidget());
		// The key is spelled "defaultWidht" as it stands, so any code that refers to this child by
		// key must use the same spelling.
		addComposite("defaultWidht", new TextEditWidget());
		addComposite("minimalWidth", new TextEditWidget());
		addComposite("width", new TextEditWidget());
		addComposite("fieldSet", new FieldSetWidget());
	}

	@Override
	public String getComponentType()
	{
		return "configGridScreen";
	}

}
