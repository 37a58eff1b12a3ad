/*
 * Builds a grid navigation bar widget: the constructor registers fourteen ButtonWidget composites,
 * one ComboEditWidget and one DWFFilterWidget under fixed string keys, and getComponentType
 * reports "navigatorGridBar".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class NavigatorGridBarWidget extends AbstractWidget{

	public NavigatorGridBarWidget() {
		super();
		// Child rendering is switched off before any composite is added, and each composite is
		// registered with the flag true.
		this.setRenderChilds(false);
		this.addComposite("btnInserir", new ButtonWidget(), true);
		this.addComposite("btnSalvar", new ButtonWidget(), true);
		this.addComposite("btnExcluir", new ButtonWidget(), true);
		this.addComposite("btnPrimeiro", new ButtonWidget(), true);
		this.addComposite("btnAnterior", new ButtonWidget(), true);
		this.addComposite("btnProximo", new ButtonWidget(), true);
		this.addComposite("btnUltimo", new ButtonWidget(), true);
		this.addComposite("btnPDF", new ButtonWidget(), true);
		this.addComposite("btnLayout", new ButtonWidget(), true);
		this.addComposite("btnConfigGrid", new ButtonWidget(), true);
		this.addComposite("btnDuplicar", new ButtonWidget(), true);
		this.addComposite("btnContextPan", new ButtonWidget(), true);
		this.addComposite("btnRefresh", new ButtonWidget(), true);
		this.addComposite("btnRefreshScreen", new ButtonWidget(), true);
		// The two non-button composites are keyed availableFilters and filtros, and renaming a key
		// changes where that composite is registered.
		this.addComposite("availableFilters", new ComboEditWidget(), true);
		this.addComposite("filtros", new DWFFilterWidget(), true);
	}
	
	@Override
	public String getComponentType() {
		return "navigatorGridBar";
	}

}
