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

/**
 * Classe para iniciar e manipular grids da nova tela de filtros setup ti.
 * 
 * 
 */
public class GridTableRender implements Serializable {

	// cache de grids iniciados
	private Map instancias = new HashMap();

	// referencia do table manager criado pela ConfigScreenRender
	private TableManager tableManager;

	// nome do session
	public static final String NOME_SESSION = "GridTableRender";

	/**
	 * Busca o setup de configuração do grid, se nao foi ainda alterado a hora de
	 * renderizar o grid será usado esse setup.
	 * 
	 * @param idTela
	 * @param codUsu
	 * @return
	 * @throws Exception
	 */
	public Collection getColumnSetup(String idTela, int codUsu) throws Exception {
		// Dynamic setups use the key "tela:" + idTela. buildGrid and saveConfigGrid use the same
		// key, so all three refer to the same per-user setup.
		TableSetup tableSetup = tableManager.getDynamicTableSetup("tela:" + idTela, codUsu);

		return tableSetup.getColumnSetup();
	}

	/**
	 * nameStaticGrid must contain both '-' and ':'. trimNameStaticGrid splits it into the grid
	 * name and the table manager name.
	 */
	public Collection getColumnSetupStaticGrid(String nameStaticGrid, int codUsu) throws Exception {
		Map mapConfigGrid = trimNameStaticGrid(nameStaticGrid);

		String nomeTableManager = (String) mapConfigGrid.get("nomeTableManager");
		String nomeGrid = (String) mapConfigGrid.get("nomeGrid");

		TableManager manager = MGETable.getInstance().getTableManager(nomeTableManager);
		// A manager name that is not registered is rejected here, before getTableSetup is called
		// on a null reference.
		if (manager == null)
			throw new IllegalArgumentException("Gerenciador de tabela não encontrado: " + nomeTableManager);

		TableSetup tableSetup = manager.getTableSetup(nomeGrid, codUsu);
		return tableSetup.getColumnSetup();
	}

	/**
	 * Retorna o ExternalPrint do grid associado ao codigo passado.
	 * 
	 * @param idTela
	 * @throws Exception
	 */
	public ExternalPrint getExternalPrint(String idTela) throws Exception {
		return getTableRender(idTela).getExternalPrint();
	}

	/**
	 * Retorna HTML do navegador.
	 * 
	 * @param codigoTela
	 * @return
	 */
	public String getGridHtmlNavgadorOutput(String codigoTela) throws Exception {
		return getTableRender(codigoTela).getPageNavigator();
	}

	/**
	 * Retorna HTML do grid.
	 * 
	 * @param codigoTela
	 * @return
	 */
	public String getGridHtmlOutput(String codigoTela) throws Exception {
		DynamicLog.getLog().info("codT: " + codigoTela);
		return getTableRender(codigoTela).getOutput();
	}

	/**
	 * Retorna a instancia do gridTableRender
	 * 
	 * @param session
	 * @return
	 */
	public static GridTableRender getInstance(HttpSession session) throws Exception {
		// There is one instance per HTTP session, created on first use and stored under
		// NOME_SESSION. Its table manager comes from the servlet-context ConfigScreenRender.
		GridTableRender gridTableRender = (GridTableRender) session.getAttribute(NOME_SESSION);
		if (gridTableRender == null) {
			gridTableRender = new GridTableRender();
			session.setAttribute(GridTableRender.NOME_SESSION, gridTableRender);
			gridTableRender.setTableManager(ConfigScreenRender.getInstance(session.getServletContext()).getTableManager());
		}
		return gridTableRender;
	}

	/**
	 * Seta pagina para renderizar no grid especificado.
	 * 
	 * @param codigoTela
	 * @throws Exception
	 */
	public void setPage(String codigoTela, int page) throws Exception {
		getTableRender(codigoTela).setCurrentPage(page);
	}

	// --------------------------
	// --- setters && getters
	// ---------------

	public void setTableManager(TableManager tableManagerImpl) {
		this.tableManager = tableManagerImpl;
	}

	public TableManager getTableManager() {
		return this.tableManager;
	}

	/**
	 * retorna o table Renderer configurado pelo codigo da tela.
	 * 
	 * @param codigoTela
	 * @return
	 * @throws Exception
	 */
	public TableRenderer getTableRender(String codigoTela) throws Exception {
		if (instancias == null)
			throw new Exception("Cache de instâncias não iniciado!");
		TableRenderer tableRenderer = (TableRenderer) instancias.get(codigoTela);
		if (tableRenderer == null)
			throw new NullTableRenderException("Table render não iniciado!");
		return tableRenderer;
	}

	/**
	 * Retorna o vo associado a uma linha do grid.
	 * 
	 * @param codigoTela
	 * @param linha
	 * @return
	 * @throws Exception
	 */
	public DynamicVO getVoFromTableData(BigDecimal codigoTela, int linha) throws Exception {
		// The cache key is the BigDecimal's toString(), so it must match the string passed to
		// buildGrid. For example, new BigDecimal("10.0") gives "10.0", which does not find a grid
		// cached as "10".
		TableRenderer tableRenderer = getTableRender(codigoTela.toString());
		TableData tableData = tableRenderer.getTableData();
		return (DynamicVO) tableData.getRowByIndex(linha);
	}

	/**
	 * cria o grid e retorna o table renderer dele.
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public TableRenderer buildGrid(Collection data, String codigoTela) throws Exception {
		return buildGrid(data, codigoTela, null, false);
	}

	/**
	 * cria o grid e retorna o table renderer dele.
	 * 
	 * @param data
	 * @param codigoTela
	 * @param staticTable
	 * @return
	 * @throws Exception
	 */
	public TableRenderer buildGrid(Collection data, String codigoTela, boolean staticTable) throws Exception {
		return buildGrid(data, codigoTela, null, staticTable);
	}

	/**
	 * cria o grid e retorna o table renderer dele.
	 * 
	 * @param data
	 * @param codigoTela
	 * @param tableManagerName
	 * @param staticTable
	 * @return
	 * @throws Exception
	 */
	public TableRenderer buildGrid(Collection data, String codigoTela, String tableManagerName, boolean staticTable) throws Exception {
		// Overloads without a manager name pass null, and refreshGrid passes "". Both fall back to
		// the session's default manager.
		TableManager tManager = null;
		TableData tableData = null;

		if (tableManagerName == null || tableManagerName.length() == 0)
			tManager = this.tableManager;
		else
			tManager = MGETable.getInstance().getTableManager(tableManagerName);

		if (tManager == null)
			throw new Exception("TableManager não iniciado!");
		DynamicLog.getLog().info("carregando grid: " + codigoTela);
		TableRenderer tableRender = null;
		// If the grid is already cached, its renderer and TableData are reused and only the data
		// is replaced. In that case staticTable and the chosen manager have no effect.
		try {
			tableRender = getTableRender(codigoTela);
			tableData = tableRender.getTableData();
			DynamicLog.getLog().info("grid ja iniciado...");
		} catch (NullTableRenderException e) {

			DynamicLog.getLog().info("iniciando grid...");

			String tela = "tela:" + codigoTela;

			// cria o table render, que vai estar associado as configurações do
			// grid.
			if (staticTable) {

				String nomeTab = codigoTela;

				// Static grids take the table name before the first '-', so "pedidos-1" loads
				// table "pedidos". A '-' at index 0 keeps the whole name.
				if (codigoTela.indexOf("-") > 0)
					nomeTab = codigoTela.substring(0, codigoTela.indexOf("-"));

				tableRender = tManager.getTableRenderer(nomeTab, DynamicUtil.getUsuarioLogado().getUserID().intValue());
				tableData = new TableData();
			} else {

				tableRender = tManager.getDynamicTableRenderer(tela, "oneToMany", DynamicUtil.getUsuarioLogado().getUserID().intValue());
				// Dynamic grids use the primary key as the row id, so every row in data must be a
				// DynamicVO.
				tableData = new TableData(new RowIDBuilder() {
					public Object build(Object row) {
						return ((DynamicVO) row).getPrimaryKey();
					}
				});
			}
			// The cache key is the full codigoTela, not the trimmed table name.
			instancias.put(codigoTela, tableRender);
		}

		// limpa o filtro e associa os dados ao grid.
		tableData.setFilter(null);
		tableData.setData(data);
		tableRender.setTableData(tableData);
		return tableRender;
	}

	/**
	 * retorna mapa com o html do grid e do navegador.
	 * 
	 * @param codigoTela
	 * @return
	 * @throws Exception
	 */
	public Map buildGridCommandRet(String codigoTela) throws Exception {

		Map mapGrids = new HashMap();
		DynamicLog.getLog().info("cod: " + codigoTela);

		// These keys follow the pattern "grid-"/"nav-" + id. TableRenderManager.buildGrid uses the
		// same pattern.
		mapGrids.put("grid-" + codigoTela, getGridHtmlOutput(codigoTela));
		mapGrids.put("nav-" + codigoTela, getGridHtmlNavgadorOutput(codigoTela));

		return mapGrids;
	}

	/**
	 * The map keys use the view id, while the renderer is still looked up by codigoTela.
	 */
	public Map buildGridCommandRet(String codigoTela, String codigoIDView) throws Exception {

		Map mapGrids = new HashMap();
		mapGrids.put("grid-" + codigoIDView, getGridHtmlOutput(codigoTela));
		mapGrids.put("nav-" + codigoIDView, getGridHtmlNavgadorOutput(codigoTela));

		return mapGrids;
	}
	
	/**
	 * The renderer is looked up by nomeGrid, the part before '-'. saveConfigStaticGrid refreshes
	 * the grid under that same key.
	 */
	public Map buildGridCommandRetStatic(String nameStaticGrid) throws Exception {
		Map mapConfigGrid = trimNameStaticGrid(nameStaticGrid);
		String nomeGrid = (String) mapConfigGrid.get("nomeGrid");

		Map mapGrids = new HashMap();
		DynamicLog.getLog().info("cod: " + nomeGrid);

		mapGrids.put("grid-" + nomeGrid, getGridHtmlOutput(nomeGrid));
		mapGrids.put("nav-" + nomeGrid, getGridHtmlNavgadorOutput(nomeGrid));

		return mapGrids;
	}
	
	/**
	 * Retorna o pdf do grid.
	 * 
	 * @param idTela
	 * @return
	 * @throws Exception
	 */
	public byte[] buildPdfGrid(String idTela, InputStream in, HttpSession session) throws Exception {
		BigDecimal numControle = null;

		Map parameters = null;
		// Only numeric ids have a control number. For any other id the resolver lookup is skipped
		// and the PDF gets an empty parameter map.
		try {
			numControle = new BigDecimal(idTela);
		} catch (NumberFormatException nfe) {

		}
		if (numControle != null) {
			DWFCRUDFacade crudFacade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();
			Collection propriedadesControle = crudFacade.runCoreFinder(new FinderWrapper("dd.PropriedadeControle",
					"this.numeroControle = ? AND this.nome = ?", new Object[] { numControle, "printResolver" }));

			// If several "printResolver" properties exist, only the first one returned is used.
			PropriedadeControleVO propriedadeControleVO = propriedadesControle.isEmpty() ? null : (PropriedadeControleVO) propriedadesControle.iterator().next();

			if (propriedadeControleVO != null) {
				String className = propriedadeControleVO.getValor();
				// The property value must name a class that implements PrintResolver and has a
				// public no-argument constructor. Loading or instantiation errors propagate to the
				// caller.
				Class resolverClass = Class.forName(className);
				PrintResolver resolver = (PrintResolver) resolverClass.newInstance();
				parameters = resolver.getParameters(session);
			}
		}

		// buildPdf always receives a non-null map.
		return getTableRender(idTela).buildPdf(in, parameters == null ? new HashMap() : parameters);
	}

	// -----------------------
	// ----operações do grid
	// ----------------------------------------------------------------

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

	/**
	 * Ordena pela coluna passada.
	 * 
	 * @param codigoTela
	 * @param nomeColuna
	 * @throws Exception
	 */
	public void ordenaColuna(String codigoTela, String nomeColuna) throws Exception {
		getTableRender(codigoTela).setOrderingColumn(nomeColuna);
	}

	public void previousPage(String codigoTela) throws Exception {
		getTableRender(codigoTela).previousPage();
	}

	/**
	 * Recria o grid com os dados atuais.
	 * 
	 * @param idTela
	 * @throws Exception
	 */
	public void refreshGrid(String idTela) throws Exception {
		refreshGrid(idTela, false);
	}

	/**
	 * Se isStaticGrid == true, o nome do grid deve estar no formato:
	 * nomeGrid+'-'+nomeTableManager Ex: currentGrid-mge-core
	 */
	public void refreshGrid(String idTela, boolean isStaticGrid) throws Exception {
		// The empty manager name makes buildGrid use the session's default manager.
		refreshGrid(idTela, "", isStaticGrid);
	}

	public void refreshGrid(String idTela, String nomeTableManger, boolean isStaticGrid) throws Exception {
		// The data is read before the cached renderer is removed, because getTableRender throws
		// once the entry is gone. Removing the entry forces buildGrid to create a fresh renderer,
		// which picks up the saved column setup. If buildGrid fails, the grid stays uncached.
		Collection dados = getTableRender(idTela).getDataCollection();
		instancias.remove(idTela);
		buildGrid(dados, idTela, nomeTableManger, isStaticGrid);
	}

	/**
	 * Salva a configuração do usuario para o grid especificado.
	 * 
	 * @param idTela
	 * @param columns
	 * @throws Exception
	 */
	public void saveConfigGrid(String idTela, int codUsu, Collection columns) throws Exception {
		TableSetup tableSetup = tableManager.getDynamicTableSetup("tela:" + idTela, codUsu);
		tableSetup.setColumnSetup(columns);

		// The setup is saved before the refresh so that the rebuilt renderer reads the new
		// columns.
		tableManager.setDynamicTableSetup(tableSetup, codUsu);
		
		refreshGrid(idTela);
	}

	public void saveConfigStaticGrid(String nameStaticGrid, int codUsu, Collection columns) throws Exception {
		Map mapConfigGrid = trimNameStaticGrid(nameStaticGrid);

		String nomeGrid = (String) mapConfigGrid.get("nomeGrid");
		String nomeTableManager = (String) mapConfigGrid.get("nomeTableManager");

		TableManager manager = MGETable.getInstance().getTableManager(nomeTableManager);
		if (manager == null)
			throw new IllegalArgumentException("Gerenciador de tabela não encontrado: " + nomeTableManager);

		TableSetup tableSetup = manager.getTableSetup(nomeGrid, codUsu);
		tableSetup.setColumnSetup(columns);

		manager.setTableSetup(tableSetup, codUsu);

		// The grid is rebuilt as static under nomeGrid with the named manager. That matches the
		// key buildGridCommandRetStatic reads.
		refreshGrid(nomeGrid, nomeTableManager, true);
	}

	/**
	 * The name is split at the first '-' and the first ':'. Example: "pedidos-1:mge-core" gives
	 * nomeGrid "pedidos", idGrid "pedidos-1" and nomeTableManager "mge-core". A name missing
	 * either character is rejected.
	 */
	private Map trimNameStaticGrid(String nameStaticGrid) {
		Map configStaticGrid = new HashMap();

		int startIndex = nameStaticGrid.indexOf("-");
		int middleIndex = nameStaticGrid.indexOf(":");

		if (startIndex < 0 || middleIndex < 0)
			throw new IllegalArgumentException("Erro ao tentar manipular nome do Grid: " + nameStaticGrid);

		configStaticGrid.put("nomeGrid", nameStaticGrid.substring(0, startIndex));
		configStaticGrid.put("idGrid", nameStaticGrid.substring(0, middleIndex));
		configStaticGrid.put("nomeTableManager", nameStaticGrid.substring(middleIndex + 1));

		return configStaticGrid;
	}

}
