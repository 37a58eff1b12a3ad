/*
 * Assembles a screen configuration view with child rendering turned off. It holds a grid
 * configuration, a SelectDuploWidget, a tabs widget with three tab panels, a field configuration
 * widget, a default filter combo with a check box, and a command panel with three buttons. Public
 * constants expose the keys that other code refers to.
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

/**
 * configuracao de tela.
 */
public class ConfigScreenWidget extends AbstractWidget
{
	// nomes e ids necessarios para processamentos especiais
	public static final String NOME_TAB_VALORPADRAO = "tabDefaultValue";
	/**
	 * These constants hold the same strings as the literal keys used in the constructor for the
	 * tabs and filter fields, so a change to one side must be mirrored on the other.
	 */
	public static final String NOME_TAB_CONFIG_FIELDS = "tabConfigFields";
	public static final String NOME_TAB_GERAL = "tabGeral";
	public static final String NOME_CAMPO_FILTRO_PADRAO = "filtroPadrao";
	public static final String NOME_CAMPO_APLICAR = "aplicaFiltro";
	
	/**
	 * The command panel and button constants, unlike the tab ones, are used directly as keys in
	 * the constructor.
	 */
	public static final String NOME_PANEL_GERAL_COMMAND = "panelGeralCommand";
	public static final String NOME_BOTAO_GERAL_CANCELAR = "btnTabGeralCancelar";
	public static final String NOME_BOTAO_GERAL_SALVAR = "btnTabGeralAplicar";
	
	public static final String NOME_BOTAO_GERAL_SALVAR_APLICAR = "btnTabGeralSalvarAplicar";

	/**
	 * configuracao de tela.
	 */
	public ConfigScreenWidget()
	{
		// Child rendering is turned off before any child is added.
		setRenderChilds(false);
		
		ConfigGridScreenWidget configGrid = new ConfigGridScreenWidget();
		/**
		 * configuration grid screen widget.
		 * id: configGrid.
		 */
		addComposite("configGrid", configGrid, true);

		SelectDuploWidget configFields = new SelectDuploWidget();
		/**
		 * configuration field screen widget.
		 * id: configFields.
		 */
		addComposite("configFields", configFields, true);

		TabsWidget tabsWidget = new TabsWidget();
		/**
		 * tabs widget.
		 * id: tabs.
		 */
		addComposite("tabs", tabsWidget, true);

		TabPanelWidget tabDefaultValue = new TabPanelWidget();
		/**
		 * tab default value widget.
		 * id: tabDefaultValue.
		 */
		addComposite("tabDefaultValue", tabDefaultValue, true);

		TabPanelWidget tabConfigFields = new TabPanelWidget();
		/**
		 * tab configuration field widget.
		 * id: tabConfigFields.
		 */
		addComposite("tabConfigFields", tabConfigFields, true);

		TabPanelWidget tabGeral = new TabPanelWidget();
		/**
		 * tab geral widget.
		 * id: tabGeral.
		 */
		addComposite("tabGeral", tabGeral, true);

		// configCampos is the only child here added through the two-argument addComposite.
		ConfigFieldWidget configCampos = new ConfigFieldWidget();
		/**
		 * configuration fields widget.
		 * id: configCampos.
		 */
		addComposite("configCampos", configCampos);

		// The literal keys "filtroPadrao" and "aplicaFiltro" match NOME_CAMPO_FILTRO_PADRAO and
		// NOME_CAMPO_APLICAR.
		ComboEditWidget filtroPadrao = new ComboEditWidget();
		addComposite("filtroPadrao", filtroPadrao, true);
		
		CheckEditWidget aplicaFiltro = new CheckEditWidget();
		addComposite("aplicaFiltro", aplicaFiltro, true);

		PanelWidget panelGeralCommand = new PanelWidget();
		addComposite(NOME_PANEL_GERAL_COMMAND, panelGeralCommand, true);
		
		ButtonWidget btnTabGeralCancelar = new ButtonWidget();
		addComposite(NOME_BOTAO_GERAL_CANCELAR, btnTabGeralCancelar, true );
		
		ButtonWidget btnTabGeralAplicar = new ButtonWidget();
		// NOME_BOTAO_GERAL_SALVAR holds "btnTabGeralAplicar", so this button is keyed by that
		// string.
		addComposite(NOME_BOTAO_GERAL_SALVAR, btnTabGeralAplicar, true );
		
		ButtonWidget btnTabGeralSalvarAplicar = new ButtonWidget();
		addComposite(NOME_BOTAO_GERAL_SALVAR_APLICAR, btnTabGeralSalvarAplicar, true );
	}

	@Override
	public String getComponentType()
	{
		return "configScreen";
	}

}
