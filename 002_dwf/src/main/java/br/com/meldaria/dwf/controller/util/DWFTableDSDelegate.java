/*
 * Forwards reads and writes of table definitions to a session-bean facade found through
 * ServiceLocator. The facade is created on the first call and reused by later calls on the same
 * instance.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.facades.DWFTableDSFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSFacadeHome;

import com.meldaria.util.ServiceLocator;

public class DWFTableDSDelegate implements TableDataSource {

	/**
	 * Holds the created facade; it stays null until initTableDsFacade succeeds.
	 */
	TableDataSource dsDelegate = null;

	public String getTableDefinition(String table, int codUsuario) throws Exception {
		initTableDsFacade();
		return dsDelegate.getTableDefinition(table, codUsuario);
	}

	public void saveTableDefinition(String table, int codUsuario, String tableDefinition) throws Exception {
		initTableDsFacade();
		dsDelegate.saveTableDefinition(table, codUsuario, tableDefinition);
	}

	private void initTableDsFacade() throws Exception {
		// If the lookup or create throws, the field stays null and the next call tries again.
		if (dsDelegate != null) {
			return;
		}

		DWFTableDSFacadeHome mdHome = (DWFTableDSFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DynTableDSFacade", DWFTableDSFacadeHome.class);
		DWFTableDSFacade facade = mdHome.create();
		dsDelegate = facade;
	}

}
