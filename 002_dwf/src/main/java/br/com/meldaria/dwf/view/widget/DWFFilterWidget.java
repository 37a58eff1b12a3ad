package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class DWFFilterWidget extends AbstractWidget
{
	/**
	 * Key values differ from the constant names, for example BTN_EDICAO_FILTROS is
	 * "btnEditaFiltros". Use the constant, not a guessed string.
	 */
	public static final String BTN_EDICAO_FILTROS = "btnEditaFiltros";
	public static final String BTN_APLICAR_FILTROS = "btnAplicaFiltros";
	public static final String COMBO_FILTROS_DISPONIVEIS = "comboFiltrosDisponiveis";
	
	public DWFFilterWidget()
	{
		/**
		 * dwf edit filter button widget.
		 * id: btnEditaFiltros.
		 */
		addComposite(BTN_EDICAO_FILTROS, new ButtonWidget(), true);
		
		/**
		 * dwf apply filter button widget.
		 * id: btnAplicaFiltros.
		 */
		addComposite(BTN_APLICAR_FILTROS, new ButtonWidget(), true);
		
		/**
		 * dwf available filters combo box widget.
		 * id: comboFiltrosDisponiveis.
		 */
		addComposite(COMBO_FILTROS_DISPONIVEIS, new ComboEditWidget(), true);
	}

	@Override
	public String getComponentType()
	{
		// Type is "filter", not derived from the class name.
		return "filter";
	}

}
