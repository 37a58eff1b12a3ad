package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class FilterScreenWidget extends AbstractWidget
{

	/**
	 * English and Portuguese variants are separate children: btnDisactivate/btnDesativar,
	 * btnDelete/btnDeletar and btnNew/btnNovo. btnCancel, btnSave and btnSaveAndApply have no
	 * counterpart.
	 */
	public FilterScreenWidget()
	{
		
		/**
		 * Filter Screen Button "Disactivate - English".
		 * e: button disactivate. 
		 * id: btnDisactivate.
		 */
		addComposite("btnDisactivate", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "Delete - English".
		 * e: button delete. 
		 * id: btnDelete.
		 */
		addComposite("btnDelete", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "New - English".
		 * e: button new. 
		 * id: btnNew.
		 */
		addComposite("btnNew", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "Cancel - English".
		 * e: button cancel. 
		 * id: btnCancel.
		 */
		addComposite("btnCancel", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "Desativar".
		 * e: button disactivate. 
		 * id: btnDesativar.
		 */
		addComposite("btnDesativar", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "Deletar".
		 * e: button delete. 
		 * id: btnDeletar.
		 */
		addComposite("btnDeletar", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "Novo".
		 * e: button new. 
		 * id: btnNovo.
		 */
		addComposite("btnNovo", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button "Salvar".
		 * e: button save. 
		 * id: btnSave.
		 */
		addComposite("btnSave", new ButtonWidget(), true);
		
		/**
		 * Filter Screen Button save and apply.
		 * e: button save and apply. 
		 * id: btnSaveAndApply.
		 */
		addComposite("btnSaveAndApply", new ButtonWidget(), true);
		
		/**
		 * Filter Screen TextEditWidget - Filter Description.
		 * id: descriptionField
		 */
		addComposite("descriptionField", new TextEditWidget(), true);
		
		/**
		 * ComboEditWidget - Avaliable Filters.
		 * id: avaliableFilters
		 */
		addComposite("avaliableFilters", new ComboEditWidget(), true);
		
	}

	@Override
	public String getComponentType()
	{
		// Every child here passes true to addComposite; the type string is "filterScreen".
		return "filterScreen";
	}

}
