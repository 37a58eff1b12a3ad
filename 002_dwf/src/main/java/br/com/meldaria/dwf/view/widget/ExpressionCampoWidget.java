/*
 * Assembles an expression editor holding an editor of each kind: date, time, date-time, text,
 * input text, search, spin and calculator. It also holds two combos, two field sets, a text area,
 * two buttons, two check edits and three panels, and reports "expressionCampo".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ExpressionCampoWidget extends AbstractWidget
{
	
	public ExpressionCampoWidget() {
			
		DateEditWidget dateWidget = new DateEditWidget();
		addComposite("dateEdit", dateWidget, true);
		
		TimeEditWidget timeWidget = new TimeEditWidget();
		addComposite("timeEdit", timeWidget, true);
		
		// DateTimeEditWidget builds its own inner date and time edits, separate from the dateEdit
		// and timeEdit children added just above.
		DateTimeEditWidget dateTimeWidget = new DateTimeEditWidget();
		addComposite("dateTime", dateTimeWidget, true);
		
		TextEditWidget textWidget = new TextEditWidget();
		addComposite("textEdit", textWidget, true);
		
		// InputTextEditWidget and the CalculatorEditWidget below both carry data type code "F".
		InputTextEditWidget inputTextWidget = new InputTextEditWidget();
		addComposite("inputTextEdit", inputTextWidget, true);
		
		SearchEditWidget searchWidget = new SearchEditWidget();
		addComposite("searchEdit", searchWidget, true);
		
		SpinEditWidget spinWidget = new SpinEditWidget();
		addComposite("spinEdit", spinWidget, true);
		
		CalculatorEditWidget calcWidget = new CalculatorEditWidget();
		addComposite("calculatorEdit", calcWidget, true);
		
		// Both combos and all three panels use the two-argument addComposite; every other child
		// passes true.
		ComboEditWidget comboMacros = new ComboEditWidget();
		addComposite("comboMacros", comboMacros);
		
		ComboEditWidget comboSimple = new ComboEditWidget();
		addComposite("comboEdit", comboSimple);
				
		FieldSetWidget fieldSet = new FieldSetWidget();
		addComposite("fieldSet", fieldSet, true);
		
		TextAreaWidget expressionArea = new TextAreaWidget();
		addComposite("expressionArea", expressionArea, true);
		
		ButtonWidget btnSalvar = new ButtonWidget();
		addComposite("btnSalvar", btnSalvar, true);
		
		ButtonWidget btnCancelar = new ButtonWidget();
		addComposite("btnCancelar", btnCancelar, true);
		
		CheckEditWidget chkBox = new CheckEditWidget();
		addComposite("chkBox", chkBox, true);
		
		CheckEditWidget chkBoxFix = new CheckEditWidget();
		addComposite("chkBoxFix", chkBoxFix, true);
		
		FieldSetWidget fieldSetCheck = new FieldSetWidget();
		addComposite("fieldSetChecks", fieldSetCheck, true);
		
		PanelWidget panelExpRaiz = new PanelWidget();
		addComposite("panelRoot", panelExpRaiz);
		
		PanelWidget panelExpValores = new PanelWidget();
		addComposite("panelValues", panelExpValores);
		
		PanelWidget panelExp = new PanelWidget();
		addComposite("panelExpression", panelExp);
	}

	@Override
	public String getComponentType()
	{
		return "expressionCampo";
	}

}
