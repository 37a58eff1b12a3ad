/*
 * Holds the server-side state of one screen: its code, current record, filters, staged grid rows,
 * field dependencies and data-bind results. The constructor reads the screen structure, loads
 * filters when a root instance exists, creates an optional form listener and fetches the key field
 * names. setDynamicVO changes the current record and then, in order, registers it as the current
 * row, notifies the listener, re-evaluates data-bind expressions and clears the stored old key.
 * Grid rows are staged with addGridData and handed out once by getGridData, while getDepValue and
 * getValorChaveVo build maps from the current record.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.FiltroBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.view.DWFHierarchyScreen;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.modelcore.util.EstruturaControle;

import com.meldaria.util.ClasspathUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TelaBean implements Serializable {
	private BigDecimal codigoTela;
	/**
	 * Names of the screen's key fields, fetched once in the constructor; getValorChaveVo reads
	 * these names from the current record.
	 */
	private Collection camposChaves;
	private Collection dependencias = new ArrayList();
	private Collection filtros;
	private ControleView controleView;
	private DwfFormListener dwfFormListener;
	private DynamicVO dynamicVO;
	private EntityPrimaryKey oldEntityPrimaryKey;
	private EstruturaControle estruturaControle;
	private FiltroBean filtroBean;
	private Map expressaoDataBind;
	/**
	 * Rows staged per grid code; getGridData removes an entry when it reads it, and clearGridData
	 * drops them all.
	 */
	private Map gridData;

	private Map gridsVirtuais;
	/**
	 * Maps a child code to a collection of LigacaoCampoVO links that getDepValue reads.
	 */
	private Map mapDep = new HashMap();
	/**
	 * Accumulates the entries of every addPaths call; a later call overwrites an earlier value
	 * under the same key.
	 */
	private Map path;
	private String layout;
	private String nomeInstancia;
	private int page;
	private int rows;

	public TelaBean() {
		this.gridData = new HashMap();
		this.path = new HashMap();
		this.gridsVirtuais = new HashMap();
		this.expressaoDataBind = new HashMap();
	}

	/**
	 * Needs a structure with a main control. When there is no root instance, nomeInstancia stays
	 * empty and filtroBean and filtros stay null unless set later. A listener class that cannot be
	 * loaded makes this constructor throw IllegalArgumentException.
	 */
	public TelaBean(EstruturaControle estruturaControle) throws Exception {
		this();
		this.estruturaControle = estruturaControle;

		InstanciaVO instanciaVO = estruturaControle.getInstRootVO();
		this.nomeInstancia = "";
		this.codigoTela = estruturaControle.getControlePrincipal().getNumero();
		if (instanciaVO != null) {
			this.nomeInstancia = instanciaVO.getNome();
			this.filtroBean = new FiltroBean(estruturaControle.getControlePrincipal().getNumero());
			carregaFiltros();
		}
		DynamicLog.getLog().info(new StringBuilder().append("nomeIns: ").append(this.nomeInstancia).toString());

		setDwfFormListener();
		this.camposChaves = Facade.getMDFacade(ThreadLocalWrapper.getSession()).getCamposChavePorTela(this.codigoTela);
	}

	public BigDecimal getCodigoTela() {
		return this.codigoTela;
	}

	public void setControleView(ControleView controleView) {
		this.controleView = controleView;
	}

	public ControleView getControleView() {
		return this.controleView;
	}

	/**
	 * Maps each link's destination field name to the current record's value under the origin field
	 * name. Example: a link from A to B, with the record holding A=5, yields {B=5}. Returns an
	 * empty map when no links are stored for the child; otherwise a current record must be set.
	 */
	public Map getDepValue(BigDecimal filho) {
		Collection dep = (Collection) this.mapDep.get(filho);

		if (dep == null) {
			return new HashMap();
		}
		Map mapRet = new HashMap();
		Iterator iter = dep.iterator();
		while (iter.hasNext()) {
			LigacaoCampoVO element = (LigacaoCampoVO) iter.next();
			String nomeCampoOrigem = element.getCampoOrigem().getNome();
			String nomeCampoDestino = element.getCampoDestino().getNome();
			Object value = this.dynamicVO.getProperty(nomeCampoOrigem);

			mapRet.put(nomeCampoDestino, value);
		}
		return mapRet;
	}

	public void setDependencias(Collection dependencias) {
		this.dependencias = dependencias;
	}

	public Collection getDependencias() {
		return this.dependencias;
	}

	/**
	 * The row is registered and the listener sees the new record before data binds are evaluated
	 * against it, and the old key is cleared last. A null record registers a null key.
	 */
	public void setDynamicVO(DynamicVO dynamicVO) throws Exception {
		this.dynamicVO = dynamicVO;
		Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession()).registerCurrentRow(this.codigoTela,
				(EntityPrimaryKey) (dynamicVO == null ? null : dynamicVO.getPrimaryKey()));
		if (this.dwfFormListener != null) {
			this.dwfFormListener.beforePopulate(dynamicVO, this);
		}
		carregaDataBind();
		setOldEntityPrimaryKey(null);
	}

	public DynamicVO getDynamicVO() {
		return this.dynamicVO;
	}

	public void setEstruturaControle(EstruturaControle estruturaControle) {
		this.estruturaControle = estruturaControle;
	}

	public EstruturaControle getEstruturaControle() {
		return this.estruturaControle;
	}

	public void setExpressaoDataBind(Map expressaoDataBind) {
		this.expressaoDataBind = expressaoDataBind;
	}

	public Map getExpressaoDataBind() {
		return this.expressaoDataBind;
	}

	/**
	 * Scans in order for the first descriptor whose index equals indFiltro and whose build-in flag
	 * equals buildin. Both must match, so a build-in filter and a custom filter may share an
	 * index. Throws when no filters were loaded or when none matches.
	 */
	public FilterDescriptor getFilterDescriptor(BigDecimal indFiltro, boolean buildin) throws Exception {
		if (this.filtros == null) {
			throw new Exception("Nenhum filtro criado para esta tela.");
		}

		FilterDescriptor element;
		Iterator iter = this.filtros.iterator();
		do {
			if (!iter.hasNext()) {
				throw new Exception(new StringBuilder().append("Filtro: ").append(indFiltro)
						.append(" não existe para esta tela").toString());
			}
			element = (FilterDescriptor) iter.next();
		} while ((!element.getIndex().equals(indFiltro)) || (element.isBuildIn() != buildin));

		return element;
	}

	public void setFiltroBean(FiltroBean filtroBean) {
		this.filtroBean = filtroBean;
	}

	public FiltroBean getFiltroBean() {
		return this.filtroBean;
	}

	public void setFiltros(Collection filtros) {
		this.filtros = filtros;
	}

	public Collection getFiltros() {
		return this.filtros;
	}

	/**
	 * Removes as it reads, so each staged collection is returned once. For example, after
	 * addGridData(g, rows) the first call returns rows and the next returns a new empty list.
	 */
	public Collection getGridData(BigDecimal codigoGrid) {
		Collection data = (Collection) this.gridData.remove(codigoGrid);

		if (data == null) {
			data = new ArrayList();
		}

		return data;
	}

	/**
	 * The grid list comes from the shared application bean registered for the main control number,
	 * not from this instance.
	 */
	public Collection getGrids() throws Exception {
		ApplicationBean applicationBean = ApplicationConext
				.getScreenStatic(this.estruturaControle.getControlePrincipal().getNumero());

		return applicationBean.getGrids();
	}

	public void setGridsVirtuais(Map gridsVirtuais) {
		this.gridsVirtuais = gridsVirtuais;
	}

	public Map getGridsVirtuais() {
		return this.gridsVirtuais;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getLayout() {
		return this.layout;
	}

	public void setMapDep(Map mapDep) {
		this.mapDep = mapDep;
	}

	public Map getMapDep() {
		return this.mapDep;
	}

	public void setNomeInstancia(String nomeInstancia) {
		this.nomeInstancia = nomeInstancia;
	}

	public String getNomeInstancia() {
		return this.nomeInstancia;
	}

	public void setOldEntityPrimaryKey(EntityPrimaryKey oldEntityPrimaryKey) {
		this.oldEntityPrimaryKey = oldEntityPrimaryKey;
	}

	public EntityPrimaryKey getOldEntityPrimaryKey() {
		return this.oldEntityPrimaryKey;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return this.page;
	}

	public Map getPaths() {
		return this.path;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getRows() {
		return this.rows;
	}

	/**
	 * A LinkedHashMap keeps the entries in the order of the key field names. Returns an empty map
	 * when either the key names or the current record are missing.
	 */
	public Map getValorChaveVo() {
		Map ret = new LinkedHashMap();

		if ((this.camposChaves == null) || (this.dynamicVO == null)) {
			return ret;
		}

		Iterator iter = this.camposChaves.iterator();

		while (iter.hasNext()) {
			String nomeCampo = (String) iter.next();

			ret.put(nomeCampo, this.dynamicVO.getProperty(nomeCampo));
		}

		return ret;
	}

	/**
	 * Replaces any rows already staged for the same grid code.
	 */
	public void addGridData(BigDecimal codigoGrid, Collection data) {
		this.gridData.put(codigoGrid, data);
	}

	public void addPaths(Map paths) {
		this.path.putAll(paths);
	}

	/**
	 * Needs estruturaControle and filtroBean to be set; the constructor calls it only after
	 * creating the FiltroBean. It loads the screen's filters into filtros, then has the FiltroBean
	 * load its current filter.
	 */
	public void carregaFiltros() throws Exception {
		DWFFilterFacade filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());

		DynamicLog.getLog()
				.info(new StringBuilder().append("numero Tela: ")
						.append(this.estruturaControle.getControlePrincipal().getNumero()).toString());

		this.filtros = filtroTelaFacade
				.getFiltros(this.estruturaControle.getControlePrincipal().getNumero());

		DynamicLog.getLog().info(new StringBuilder().append("carregando filtros da tela: ")
				.append(this.estruturaControle.getControlePrincipal().getNumero()).append(" tam>: ")
				.append(this.filtros.size()).toString());

		this.filtroBean.carregaFiltroCorrente();
	}

	public FiltroBean carregarFiltro(FilterDescriptor filterDescriptor) throws Exception {
		this.filtroBean.carregarFiltro(filterDescriptor);
		return this.filtroBean;
	}

	/**
	 * Each grid of this screen is linked to a master screen and rendered with an empty row list.
	 * The staged rows are dropped only after every grid has been rendered.
	 */
	public void clearGridData() throws Exception {
		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();

		Collection grids = formManagerImpl.getGridsTela(this.codigoTela);
		DynamicLog.getLog().info("limpando grids");

		Iterator iter = grids.iterator();

		while (iter.hasNext()) {
			GridTelaVO gridTelaVO = (GridTelaVO) iter.next();
			BigDecimal codGrid = gridTelaVO.getNumeroControleApres();

			DynamicLog.getLog().info(new StringBuilder().append("codGrid: ").append(codGrid).toString());

			DWFHierarchyScreen hierarchyScreen = DWFHierarchyScreen.getInstance();

			// A null result means this screen has no master, so the screen itself becomes the
			// master of its grids.
			String codMasterScreen = hierarchyScreen.getMasterScreen(this.codigoTela.toString());

			if (codMasterScreen == null) {
				codMasterScreen = this.codigoTela.toString();
			}

			hierarchyScreen.setMasterScreen(gridTelaVO.getNumeroControle().toString(), codMasterScreen);
			GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
			grid.buildGrid(new ArrayList(), codGrid.toString());
		}

		this.gridData.clear();
	}

	public void desativarFiltro() throws Exception {
		this.filtroBean.desativa();
	}

	/**
	 * True only when the map is non-null and holds at least one entry.
	 */
	public boolean temGridVirtual() {
		if ((this.gridsVirtuais != null) && (this.gridsVirtuais.size() > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a class name from the main control's "dwfFormListener" property and creates an
	 * instance through the context class loader using its no-argument constructor. If the property
	 * or its value is missing, no listener is set. Any error while loading or creating the class
	 * is rethrown as IllegalArgumentException with the original as its cause.
	 */
	private void setDwfFormListener() {
		ControleTelaVO controleTelaVO = this.estruturaControle.getControlePrincipal();

		PropriedadeControleVO prop = controleTelaVO
				.getPropriedades("dwfFormListener");

		if (prop != null) {
			String nomeClasse = prop.getValor();

			if (nomeClasse != null)
				try {
					Class listenerClass = ClasspathUtils.getClassFromContextClassLoader(nomeClasse);
					this.dwfFormListener = ((DwfFormListener) listenerClass.newInstance());
				} catch (Exception e) {
					IllegalArgumentException il = new IllegalArgumentException(e.getMessage());
					il.initCause(e);
					throw il;
				}
		}
	}

	/**
	 * Clears and refills the existing map in place rather than replacing it, so a map obtained
	 * earlier from getExpressaoDataBind sees the new results. With no current record, the
	 * expressions are evaluated with a null key.
	 */
	private void carregaDataBind() throws Exception {
		this.expressaoDataBind.clear();
		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());

		Map data = facade.avaliaExpressaoDataBind(this.codigoTela, this.dynamicVO == null ? null : 
			(EntityPrimaryKey) this.dynamicVO.getPrimaryKey());

		this.expressaoDataBind.putAll(data);
	}
}
