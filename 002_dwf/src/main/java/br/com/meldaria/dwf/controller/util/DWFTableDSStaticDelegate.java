/*
 * Forwards reads and writes of table definitions to a session-bean facade found through
 * ServiceLocator. It works like DWFTableDSDelegate but looks up a different facade home and
 * interface.
 */
package br.com.meldaria.dwf.controller.util;

import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.facades.DWFTableDSStaticFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSStaticFacadeHome;

import com.meldaria.util.ServiceLocator;

public class DWFTableDSStaticDelegate implements TableDataSource {

	/**
	 * Holds the created facade; it stays null until the first successful initTableDsFacade.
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
		// A failed lookup or create leaves the field null, so the next call retries it.
		if (dsDelegate != null) {
			return;
		}

		DWFTableDSStaticFacadeHome mdHome = (DWFTableDSStaticFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFTableDSStaticFacade", DWFTableDSStaticFacadeHome.class);
		DWFTableDSStaticFacade facade = mdHome.create();
		dsDelegate = facade;
	}

}
