package br.com.meldaria.mge.table.mbean;

import br.com.meldaria.mge.table.client.ColumnDataSource;
import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.client.TableTemplateModel;

import com.meldaria.util.ClasspathUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the TableManagers by name. "dwf" (CommandServlet's tableManagerName) serves the screens'
 * dynamic grids and the lookup grids, "mge-core" the static tables (no template model);
 * each is made on first request.
 */
public class MGETable {

	private static final String[][] MANAGERS = {
			// name, TableDataSource, TableTemplateModel, ColumnDataSource
			{ "dwf", "br.com.meldaria.dwf.controller.util.DWFTableDSDelegate",
					"br.com.meldaria.dwf.controller.form.TableTemplateModelImpl",
					"br.com.meldaria.dwf.controller.form.ColumnDataSourceDynamicVO" },
			{ "mge-core", "br.com.meldaria.dwf.controller.util.DWFTableDSStaticDelegate", null,
					"br.com.meldaria.dwf.controller.form.ColumnDataSourceDynamicVO" } };

	private static MGETable instance;

	private Map managers = new HashMap();

	public static synchronized MGETable getInstance() {
		if (instance == null) {
			instance = new MGETable();
		}
		return instance;
	}

	/**
	 * null for a name no manager has.
	 */
	public synchronized TableManager getTableManager(String name) throws Exception {
		TableManager manager = (TableManager) managers.get(name);
		for (int i = 0; manager == null && i < MANAGERS.length; i++) {
			if (MANAGERS[i][0].equals(name)) {
				manager = new TableManager(name, (TableDataSource) instancia(MANAGERS[i][1]),
						(TableTemplateModel) instancia(MANAGERS[i][2]), (ColumnDataSource) instancia(MANAGERS[i][3]));
				managers.put(name, manager);
			}
		}
		return manager;
	}

	private static Object instancia(String classe) throws Exception {
		return classe == null ? null : ClasspathUtils.getClassFromContextClassLoader(classe).newInstance();
	}
}
