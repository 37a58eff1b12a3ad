/*
 * Wizard widget made of three panels (root, content, bottom) and five buttons, all registered
 * under fixed keys, with component type wizard.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class WizardWidget extends AbstractWidget{

	public WizardWidget() {
		super();
		this.addComposite("panRoot", new PanelWidget(), true);
		this.addComposite("panContent", new PanelWidget(), true);
		this.addComposite("panBottom", new PanelWidget(), true);
		// btnFinalizar and btnConcluir are two separate composites with distinct keys.
		this.addComposite("btnCancel", new ButtonWidget(), true);
		this.addComposite("btnAnterior", new ButtonWidget(), true);
		this.addComposite("btnProximo", new ButtonWidget(), true);
		this.addComposite("btnFinalizar", new ButtonWidget(), true);
		this.addComposite("btnConcluir", new ButtonWidget(), true);
	}

	@Override
	public String getComponentType() {
		return "wizard";
	}
}
