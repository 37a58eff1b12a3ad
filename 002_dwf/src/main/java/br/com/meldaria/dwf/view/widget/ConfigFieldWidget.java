/*
 * Assembles a field configuration view with four panels, three buttons, a field set, a combo, a
 * SelectDuploWidget and an ExpressionCampoWidget, and reports the component type "configField".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ConfigFieldWidget extends AbstractWidget
{

	public ConfigFieldWidget()
	{
		// Every child here goes through the two-argument addComposite, unlike most widgets in this
		// package, which pass true as a third argument.
		addComposite( "panelRoot", new PanelWidget() );
		addComposite( "panelFields", new PanelWidget() );
		addComposite( "panelDefaultValue", new PanelWidget() );
		addComposite( "panelButtons", new PanelWidget() );
		addComposite( "btnSalvar", new ButtonWidget() );
		addComposite( "btnFechar", new ButtonWidget() );
		addComposite( "btnApp", new ButtonWidget() );
		addComposite( "fildsScreen", new FieldSetWidget() );
		addComposite( "fildsSimple", new ComboEditWidget() );
		addComposite( "fildsDouble", new SelectDuploWidget() );
		addComposite( "expressionField", new ExpressionCampoWidget() );
	}

	@Override
	public String getComponentType()
	{
		return "configField";
	}

}
