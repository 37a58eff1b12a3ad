/*
 * Caches table renderers for one HTTP session, keyed by screen code, and serves paging, sorting,
 * HTML output, PDF export and column setup for them. getInstance creates the instance on first use
 * and gives it the default TableManager. buildGrid must run before the other per-screen calls,
 * because getTableRender throws for a code that is not cached. Static grid names have the form
 * grid-id:manager, and trimNameStaticGrid splits them to choose a manager from MGETable. Dynamic
 * grids use the default manager and a "tela:" key.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.PrintResolver;
import br.com.meldaria.dwf.controller.servlet.ConfigScreenRender;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.client.ExternalPrint;
import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.client.TableSetup;
import br.com.meldaria.mge.table.mbean.MGETable;
import br.com.meldaria.mge.table.mbean.RowIDBuilder;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class GridTableRender implements Serializable {
	/**
	 * Maps screen code to TableRenderer. Only buildGrid adds entries and only refreshGrid removes
	 * them, so a renderer stays for the whole session until it is refreshed.
	 */
	private Map instancias = new HashMap();

	/**
	 * Default manager for dynamic grids, which getColumnSetup and saveConfigGrid read directly.
	 * getInstance sets it. A plain new instance fails on those calls until setTableManager is
	 * called.
	 */
	private TableManager tableManager;

	public static final String NOME_SESSION = "GridTableRender";

	private static GridTableRender gridTableRender;

	public Collection getColumnSetup(String idTela, int codUsu)
			throws Exception {
		// The "tela:" prefix is the same key that buildGrid uses for dynamic grids and that
		// saveConfigGrid writes, so all three work on the same per-user setup.
		TableSetup tableSetup = tableManager.getDynamicTableSetup(
				"tela:" + idTela, codUsu);
		return tableSetup.getColumnSetup();
	}

	/**
	 * 
	 * @param nameStaticGrid - Nome grid1-transient:tabelaConfig
	 * @param codUsu - int
	 * @return Collection
	 * @throws Exception
	 */
	public Collection getColumnSetupStaticGrid(String nameStaticGrid, int codUsu)
			throws Exception {
		// For "grid1-transient:tabelaConfig" this gives manager "tabelaConfig" and grid "grid1",
		// and the setup is read from that named manager instead of the default one.
		Map mapConfigGrid = this.trimNameStaticGrid(nameStaticGrid);
		String nomeTableManager = (String) mapConfigGrid
				.get("nomeTableManager");
		String nomeGrid = (String) mapConfigGrid.get("nomeGrid");
		TableManager manager = MGETable.getInstance().getTableManager(
				nomeTableManager);
		if (manager == null) {
			throw new IllegalArgumentException(
					"Gerenciador de tabela não encontrado: " + nomeTableManager);
		} 
		TableSetup tableSetup = manager.getTableSetup(nomeGrid, codUsu); 
		return tableSetup.getColumnSetup();
	}

	public ExternalPrint getExternalPrint(String idTela) throws Exception {
		return getTableRender(idTela).getExternalPrint();
	}

	public String getGridHtmlNavgadorOutput(String codigoTela) throws Exception {
		return getTableRender(codigoTela).getPageNavigator();
	}

	public String getGridHtmlOutput(String codigoTela) throws Exception {
		DynamicLog.getLog().info("codT: " + codigoTela);
		return getTableRender(codigoTela).getOutput();
	}

	public static GridTableRender getInstance(HttpSession session) throws Exception {
		// Keeps one instance per session under the attribute "GridTableRender". The first call
		// creates it and later calls return the stored one.
		GridTableRender gridTableRender = (GridTableRender) session.getAttribute(NOME_SESSION);

		if (gridTableRender == null) {
			gridTableRender = new GridTableRender();
			session.setAttribute(NOME_SESSION, gridTableRender);

			// The manager is set only when the instance is created. An instance already in the
			// session keeps the manager it has.
			gridTableRender.setTableManager(ConfigScreenRender.getInstance(
					session.getServletContext()).getTableManager());
		}
		return gridTableRender;
	}

	public void setPage(String codigoTela, int page) throws Exception {
		getTableRender(codigoTela).setCurrentPage(page);
	}

	public void setTableManager(TableManager tableManagerImpl) {
		this.tableManager = tableManagerImpl;
	}

	public TableManager getTableManager() {
		return this.tableManager;
	}

	/**
	 * Throws NullTableRenderException rather than a plain Exception, so buildGrid can catch only
	 * the missing-renderer case and create the renderer.
	 */
	public TableRenderer getTableRender(String codigoTela) throws Exception {
		if (instancias == null) {
			throw new Exception("Cache de instâncias não iniciado!");
		}

		TableRenderer tableRenderer = (TableRenderer) instancias
				.get(codigoTela);

		if (tableRenderer == null) {
			throw new NullTableRenderException("Table render não iniciado!");
		}
		return tableRenderer;
	}

	public DynamicVO getVoFromTableData(BigDecimal codigoTela, int linha)
			throws Exception {
		TableRenderer tableRenderer = getTableRender(codigoTela.toString());
		TableData tableData = tableRenderer.getTableData();

		// Looks the index up in the renderer's current TableData and casts the row to DynamicVO,
		// so this only works for grids whose rows are DynamicVO.
		return (DynamicVO) tableData.getRowByIndex(linha);
	}

	public TableRenderer buildGrid(Collection data, String codigoTela)
			throws Exception {
		return buildGrid(data, codigoTela, null, false);
	}

	public TableRenderer buildGrid(Collection data, String codigoTela,
			boolean staticTable) throws Exception {
		return buildGrid(data, codigoTela, null, staticTable);
	}

	/**
	 * Reuses the cached renderer and its TableData if they exist; otherwise it creates them from
	 * the chosen manager and caches them. In both cases the new data replace the old rows. A null
	 * or empty manager name selects the default manager.
	 */
	public TableRenderer buildGrid(Collection data, String codigoTela,
			String tableManagerName, boolean staticTable) throws Exception {

		TableManager tManager = null;

		TableData tableData = null;

		if (tableManagerName == null || tableManagerName.length() == 0) {
			tManager = this.tableManager;
		} else {
			tManager = MGETable.getInstance().getTableManager(tableManagerName);
		}

		if (tManager == null) {
			throw new Exception("TableManager não iniciado!");
		}

		DynamicLog.getLog().info("carregando grid: " + codigoTela);

		// verificando se o render já foi iniciado.

		TableRenderer tableRender = null;

		try {
			tableRender = getTableRender(codigoTela);

			tableData = tableRender.getTableData();

			DynamicLog.getLog().info("grid ja iniciado...");

		} catch (NullTableRenderException e) {

			// se não ele ira iniciar!
			DynamicLog.getLog().info("iniciando grid...");

			String tela = "tela:" + codigoTela;

			// Cuts the name at the first "-": "grid1-transient" loads renderer "grid1", but the
			// cache key stays "grid1-transient". A "-" at index 0 keeps the whole name.
			if (staticTable) {
				String nomeTab = codigoTela;
				if (codigoTela.indexOf("-") > 0) {
					nomeTab = codigoTela.substring(0, codigoTela.indexOf("-"));
				}

				tableRender = tManager.getTableRenderer(nomeTab, DynamicUtil
						.getUsuarioLogado().getUserID().intValue());
				tableData = new TableData();

			} else {

				tableRender = tManager.getDynamicTableRenderer(tela,
						"oneToMany", DynamicUtil.getUsuarioLogado()
								.getUserID().intValue());

				// Row ids come from each DynamicVO's primary key, so dynamic grid data must
				// contain DynamicVO rows.
				tableData = new TableData(new RowIDBuilder() {
					public Object build(Object row) {
						return ((DynamicVO) row).getPrimaryKey();
					}
				});
			}
			this.instancias.put(codigoTela, tableRender);
		}
		// recarregando os dados

		tableData.setFilter(null);

		tableData.setData(data);

		tableRender.setTableData(tableData);

		return tableRender;
	}

	/**
	 * Returns the table HTML under "grid-<code>" and the page navigator under "nav-<code>"; for
	 * example, code "10" gives "grid-10" and "nav-10".
	 */
	public Map buildGridCommandRet(String codigoTela) throws Exception {
		Map mapGrids = new HashMap();
		DynamicLog.getLog().info("cod: " + codigoTela);

		mapGrids.put("grid-" + codigoTela,
				this.getGridHtmlOutput(codigoTela));
		mapGrids.put("nav-" + codigoTela, this
				.getGridHtmlNavgadorOutput(codigoTela));
		return mapGrids;
	}

	/**
	 * Renders the grid cached under codigoTela but keys the map by view id; for example, ("10",
	 * "v1") gives "grid-v1" and "nav-v1".
	 */
	public Map buildGridCommandRet(String codigoTela, String codigoIDView)
			throws Exception {
		Map mapGrids = new HashMap();
		mapGrids.put("grid-" + codigoIDView,
				this.getGridHtmlOutput(codigoTela));
		mapGrids.put("nav-" + codigoIDView, this
				.getGridHtmlNavgadorOutput(codigoTela));
		return mapGrids;
	}

	/**
	 * 
	 * @param nameStaticGrid - nomeGrid1-idTransient:tabelaConfig
	 * @return
	 * @throws Exception
	 */
	public Map buildGridCommandRetStatic(String nameStaticGrid)
			throws Exception {

		// Uses only the grid name, so "grid1-transient:tabelaConfig" renders the renderer cached
		// under "grid1".
		Map mapConfigGrid = this.trimNameStaticGrid(nameStaticGrid);

		String nomeGrid = (String) mapConfigGrid.get("nomeGrid");

		Map mapGrids = new HashMap();
		DynamicLog.getLog().info("cod: " + nomeGrid);

		mapGrids.put("grid-" + nomeGrid,
				this.getGridHtmlOutput(nomeGrid));
		mapGrids.put("nav-" + nomeGrid, this
				.getGridHtmlNavgadorOutput(nomeGrid));
		return mapGrids;
	}

	/**
	 * If idTela is numeric, a PropriedadeControle named "printResolver" for that number can name a
	 * PrintResolver class. That class is created through its no-argument constructor and supplies
	 * parameters from the session, and only the first match is used. In every other case buildPdf
	 * gets an empty map.
	 */
	public byte[] buildPdfGrid(String idTela, InputStream in,
			HttpSession session) throws Exception {
		BigDecimal numControle = null;
		Map parameters = null;
		try {
			numControle = new BigDecimal(idTela);
		} catch (NumberFormatException ignored) {
			/* ok */
		}
		if (numControle != null) {
			DWFCRUDFacade crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();
			Collection propriedadesControle = crudFacade.runCoreFinder(new FinderWrapper("dd.PropriedadeControle",
			        "this.numeroControle = ? AND this.nome = ?",
			        new Object[] { numControle, "printResolver"}));
			PropriedadeControleVO propriedadeControleVO = propriedadesControle.isEmpty() ? null : (PropriedadeControleVO) propriedadesControle.iterator().next();
			
			if (propriedadeControleVO != null) {
				String className = propriedadeControleVO.getValor();
				Class resolverClass = Class.forName(className);
				PrintResolver resolver = (PrintResolver) resolverClass.newInstance();
				
				parameters = resolver.getParameters(session);
			}
		}
		
		return getTableRender(idTela).buildPdf(in, parameters == null ? new HashMap() : parameters);
	}

	public void first(String codigoTela) throws Exception {
		TableRenderer tableRenderer = getTableRender(codigoTela);
		tableRenderer.firstPage();
	}

	public void last(String codigoTela) throws Exception {
		TableRenderer tableRenderer = getTableRender(codigoTela);
		tableRenderer.lastPage();
	}

	public void nextPage(String codigoTela) throws Exception {
		getTableRender(codigoTela).nextPage();
	}

	public void ordenaColuna(String codigoTela, String nomeColuna)
			throws Exception {
		getTableRender(codigoTela).setOrderingColumn(nomeColuna);
	}

	public void previousPage(String codigoTela) throws Exception {
		getTableRender(codigoTela).previousPage();
	}

	public void refreshGrid(String idTela) throws Exception {
		this.refreshGrid(idTela, false);
	}

	public void refreshGrid(String idTela, boolean isStaticGrid)
			throws Exception {
		this.refreshGrid(idTela, "", isStaticGrid);
	}

	/**
	 * Keeps the current rows, drops the cached renderer and builds it again, so the new renderer
	 * picks up the changed column setup with the same data. Because getTableRender runs first,
	 * refreshing a grid that was never built throws before anything is removed.
	 */
	public void refreshGrid(String idTela, String nomeTableManger,
			boolean isStaticGrid) throws Exception {
		Collection dados = getTableRender(idTela).getDataCollection();
		instancias.remove(idTela);
		buildGrid(dados, idTela, nomeTableManger, isStaticGrid);
	}

	/**
	 * Saves the user's column setup in the default manager, then refreshes the grid so the cached
	 * renderer is rebuilt with it.
	 */
	public void saveConfigGrid(String idTela, int codUsu, Collection columns)
			throws Exception {

		TableSetup tableSetup = tableManager.getDynamicTableSetup("tela:"
				+ idTela, codUsu);
		tableSetup.setColumnSetup(columns);
		tableManager.setDynamicTableSetup(tableSetup, codUsu);

		refreshGrid(idTela);
	}

	public void saveConfigStaticGrid(String nameStaticGrid, int codUsu,
			Collection columns) throws Exception {
		Map mapConfigGrid = this.trimNameStaticGrid(nameStaticGrid);
		String nomeGrid = (String) mapConfigGrid.get("nomeGrid");
		String nomeTableManager = (String) mapConfigGrid
				.get("nomeTableManager");

		TableManager manager = MGETable.getInstance().getTableManager(
				nomeTableManager);
		if (manager == null) {
			throw new IllegalArgumentException(
					"Gerenciador de tabela não encontrado: " + nomeTableManager);
		} 
		TableSetup tableSetup = manager.getTableSetup(nomeGrid, codUsu); 
		tableSetup.setColumnSetup(columns);
		manager.setTableSetup(tableSetup, codUsu);

		// Refreshes by grid name ("grid1"), so the static grid must be cached under that name; it
		// is rebuilt with the named manager.
		refreshGrid(nomeGrid, nomeTableManager, true);
	}
	
	/**
	 * Método responsável por fazer a separação do nome do grid,
	 * devolvendo em um map:
	 * nomeGrid - Trecho antes do primeiro "-".
	 * idGrid - Trecho antes do primeiro ":".
	 * nomeTableManager - Trecho depois do primeiro ":".
	 * @param nameStaticGrid - String
	 * @return configStaticGrid - Map (contendo as configurações do grid)
	 */
	private Map trimNameStaticGrid(String nameStaticGrid) {
		
		Map configStaticGrid = new HashMap();

		int startIndex = nameStaticGrid.indexOf("-");
		int middleIndex = nameStaticGrid.indexOf(":");
		
		// Both separators must be present. A "-" at index 0 is accepted and gives an empty grid
		// name.
		if (startIndex >= 0 && middleIndex >= 0) {
			configStaticGrid.put("nomeGrid", nameStaticGrid.substring(0,
					startIndex));
			configStaticGrid.put("idGrid", nameStaticGrid.substring(0,
					middleIndex));
			configStaticGrid.put("nomeTableManager", nameStaticGrid
					.substring(middleIndex + 1));

			return configStaticGrid;
		}
		throw new IllegalArgumentException(
				"Erro ao tentar manipular nome do Grid: " + nameStaticGrid);
	}

}
