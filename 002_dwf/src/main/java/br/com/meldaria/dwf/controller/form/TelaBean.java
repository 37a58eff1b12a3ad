/*
 * Holds the server-side state of one form screen: its screen number, the current record, its
 * filters, cached grid rows, data-bind values and field dependencies. The constructor that takes
 * an EstruturaControle reads the screen's main control, loads its filters when there is a root
 * instance, creates the configured form listener and fetches the key field names. Each new record
 * passed to setDynamicVO is registered with the CRUD facade, shown to the listener and used to
 * re-evaluate the data-bind expressions. Grid rows are stored by grid code and handed out once.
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
	
	/**
	 * Number of the screen's main control; used as the key for the facade, grid and hierarchy
	 * calls below.
	 */
	private BigDecimal codigoTela;
	/**
	 * Names of the key fields, read as Strings by getValorChaveVo; null until the
	 * EstruturaControle constructor fills it.
	 */
	private Collection camposChaves;
	private Collection dependencias = new ArrayList();
	/**
	 * Stays null until carregaFiltros or setFiltros runs, and getFilterDescriptor throws while it
	 * is null.
	 */
	private Collection filtros;
	private ControleView controleView;
	private DwfFormListener dwfFormListener;
	private DynamicVO dynamicVO;
	private EntityPrimaryKey oldEntityPrimaryKey;

	private EstruturaControle estruturaControle;
	private FiltroBean filtroBean;
	private Map expressaoDataBind;
	/**
	 * Grid code to row collection; getGridData removes an entry as it reads it, so each
	 * addGridData is read at most once.
	 */
	private Map gridData;
	private Map gridsVirtuais;
	/**
	 * Child key to a Collection of LigacaoCampoVO links, read by getDepValue.
	 */
	private Map mapDep = new HashMap();
	private Map path;
	private String layout;
	private String nomeInstancia;
	private int page;
	private int rows;

	/**
	 * Creates the maps that the other methods use without a null check, such as carregaDataBind,
	 * addPaths and clearGridData.
	 */
	public TelaBean() {
		super();
		gridData = new HashMap();
		path = new HashMap();
		gridsVirtuais = new HashMap();
		expressaoDataBind = new HashMap();
	}

	
	
	/**
	 * The order matters: estruturaControle must be set before carregaFiltros and
	 * setDwfFormListener read it, and filtroBean must exist before carregaFiltros calls it.
	 * Without a root instance, nomeInstancia stays empty and both filtroBean and filtros stay
	 * null.
	 */
	public TelaBean(EstruturaControle estruturaControle) throws Exception {
		this();

		this.estruturaControle = estruturaControle;

		InstanciaVO instanciaVO = estruturaControle.getInstRootVO();

		nomeInstancia = "";

		codigoTela = estruturaControle.getControlePrincipal().getNumero();
		
		if (instanciaVO != null) {
			nomeInstancia = instanciaVO.getNome();
			filtroBean = new FiltroBean(estruturaControle.getControlePrincipal().getNumero());
			carregaFiltros();
		}
		
		DynamicLog.getLog().info("nomeIns: " + nomeInstancia);

		setDwfFormListener();
		// Runs after setDwfFormListener, so a listener class that cannot be loaded aborts
		// construction before the key fields are fetched.
		camposChaves = Facade.getMDFacade(ThreadLocalWrapper.getSession()).getCamposChavePorTela(codigoTela);
	}




	public BigDecimal getCodigoTela() {
		return codigoTela;
	}

	public void setControleView(ControleView controleView) {
		this.controleView = controleView;
	}

	public ControleView getControleView() {
		return controleView;
	}
	
	/**
	 * For each link of the given child, copies the current record's source field value into the
	 * result under the destination field name. For example, a link from CODPARC to PARCEIRO with
	 * CODPARC = 5 gives {PARCEIRO=5}. A child with no entry gives an empty map, and a child with
	 * links needs dynamicVO to be set.
	 */
	public Map getDepValue(BigDecimal filho) {
		Collection dep = (Collection) mapDep.get(filho);
		
		if (dep == null) {
			return new HashMap();
		}
		
		Map mapRet = new HashMap();
		Iterator iter = dep.iterator();
		
		while (iter.hasNext()) {
			LigacaoCampoVO element = (LigacaoCampoVO) iter.next();
			String nomeCampoOrigem = element.getCampoOrigem().getNome();
			String nomeCampoDestino = element.getCampoDestino().getNome();
			Object value = dynamicVO.getProperty(nomeCampoOrigem);
			mapRet.put(nomeCampoDestino, value);
		}
		
		return mapRet;
	}


	public void setDependencias(Collection dependencias) {
		this.dependencias = dependencias;
	}

	public Collection getDependencias() {
		return dependencias;
	}
	
	/**
	 * Registers the new record's primary key (null for a null record) as the current row, lets the
	 * listener adjust the record, then re-evaluates the data-bind values for that key. Last, it
	 * clears the stored old key, so any old key must be read before this call.
	 */
	public void setDynamicVO(DynamicVO dynamicVO) throws Exception {
		this.dynamicVO = dynamicVO;
		
		Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession()).registerCurrentRow(codigoTela,
			(EntityPrimaryKey) (dynamicVO == null ? null
			: dynamicVO.getPrimaryKey()));
		if (dwfFormListener != null) {
			dwfFormListener.beforePopulate(dynamicVO, this);
		}		

		carregaDataBind();
		setOldEntityPrimaryKey(null);
	}
	
	public DynamicVO getDynamicVO() {
		return dynamicVO;
	}


	public void setEstruturaControle(EstruturaControle estruturaControle) {
		this.estruturaControle = estruturaControle;
	}

	public EstruturaControle getEstruturaControle() {
		return estruturaControle;
	}

	public void setExpressaoDataBind(Map expressaoDataBind) {
		this.expressaoDataBind = expressaoDataBind;
	}

	public Map getExpressaoDataBind() {
		return expressaoDataBind;
	}

	/**
	 * Returns the first filter whose index equals indFiltro and whose built-in flag equals
	 * buildin. The index is compared with BigDecimal.equals, so 1 and 1.0 do not match.
	 */
	public FilterDescriptor getFilterDescriptor(BigDecimal indFiltro, boolean buildin)
			throws Exception {

		if (filtros == null) {
			throw new Exception("Nenhum filtro criado para esta tela.");
		}
		
		Iterator iter = filtros.iterator();
		
		while (iter.hasNext()) {
			FilterDescriptor element = (FilterDescriptor) iter.next();
			
			if (element.getIndex().equals(indFiltro) && element.isBuildIn() == buildin) {
				return element;
			}
		}
		
		throw new Exception("Filtro: " + indFiltro
				+ " não existe para esta tela");
	}

	public void setFiltroBean(FiltroBean filtroBean) {
		this.filtroBean = filtroBean;
	}

	public FiltroBean getFiltroBean() {
		return filtroBean;
	}

	public void setFiltros(Collection filtros) {
		this.filtros = filtros;
	}

	public Collection getFiltros() {
		return filtros;
	}

	/**
	 * Because the entry is removed, a second call for the same grid returns a new empty list until
	 * addGridData stores rows again.
	 */
	public Collection getGridData(BigDecimal codigoGrid) {
		Collection data = (Collection) gridData.remove(codigoGrid);
		
		if (data == null) {
			data = new ArrayList();
		}
		
		return data;
	}

	/**
	 * Looks up the screen's ApplicationBean by the main control number, not by codigoTela.
	 */
	public Collection getGrids() throws Exception {
		ApplicationBean applicationBean = ApplicationConext.getScreenStatic(estruturaControle.getControlePrincipal().getNumero());
		return applicationBean.getGrids();
	}

	public void setGridsVirtuais(Map gridsVirtuais) {
		this.gridsVirtuais = gridsVirtuais;
	}

	public Map getGridsVirtuais() {
		return gridsVirtuais;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getLayout() {
		return layout;
	}

	public void setMapDep(Map mapDep) {
		this.mapDep = mapDep;
	}


	public Map getMapDep() {
		return mapDep;
	}

	public void setNomeInstancia(String nomeInstancia) {
		this.nomeInstancia = nomeInstancia;
	}

	public String getNomeInstancia() {
		return nomeInstancia;
	}

	public void setOldEntityPrimaryKey(EntityPrimaryKey oldEntityPrimaryKey) {
		this.oldEntityPrimaryKey = oldEntityPrimaryKey;
	}

	public EntityPrimaryKey getOldEntityPrimaryKey() {
		return oldEntityPrimaryKey;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public Map getPaths() {
		return path;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getRows() {
		return rows;
	}

	/**
	 * A LinkedHashMap keeps the key fields in the order returned by the facade. The result is
	 * empty when there are no key names or no current record.
	 */
	public Map getValorChaveVo() {
		Map ret = new LinkedHashMap();
		
		if (camposChaves != null && dynamicVO != null) {
			Iterator iter = camposChaves.iterator();
			
			while (iter.hasNext()) {
				String nomeCampo = (String) iter.next();
				ret.put(nomeCampo, dynamicVO.getProperty(nomeCampo));
			}
		}
		
		return ret;
	}

	public void addGridData(BigDecimal codigoGrid, Collection data) {
		gridData.put(codigoGrid, data);
	}

	/**
	 * Merges into the existing map; entries already present under the same keys are overwritten.
	 */
	public void addPaths(Map paths) {
		this.path.putAll(paths);
	}
	
	

	/**
	 * Needs filtroBean to be non-null, which the EstruturaControle constructor only ensures when
	 * there is a root instance. It loads the screen's filter descriptors first, then has
	 * filtroBean load its current filter.
	 */
	public void carregaFiltros() throws Exception {
		DWFFilterFacade filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		DynamicLog.getLog().info("numero Tela: " + estruturaControle.getControlePrincipal().getNumero());
		filtros = filtroTelaFacade.getFiltros(estruturaControle.getControlePrincipal().getNumero());
		DynamicLog.getLog().info("carregando filtros da tela: " + estruturaControle.getControlePrincipal().getNumero() + " tam>: " +this.filtros.size());

		filtroBean.carregaFiltroCorrente();
	}

	public FiltroBean carregarFiltro(FilterDescriptor filterDescriptor) throws Exception {
		filtroBean.carregarFiltro(filterDescriptor);
		return filtroBean;
	}

	/**
	 * For each grid of this screen, maps the grid's control to this screen's master screen, or to
	 * this screen when it has none. It then renders the grid with an empty list, and last drops
	 * all cached grid rows.
	 */
	public void clearGridData() throws Exception {
		FormManagerImpl formManagerImpl = FormManagerImpl.getInstance();
		Collection grids = formManagerImpl.getGridsTela(codigoTela);
		DynamicLog.getLog().info("limpando grids");
		
		for (Iterator iterator = grids.iterator(); iterator.hasNext();) {
			GridTelaVO gridTelaVO = (GridTelaVO) iterator.next();
			BigDecimal codGrid = gridTelaVO.getNumeroControleApres();
			DynamicLog.getLog().info("codGrid: " + codGrid);
			
			DWFHierarchyScreen hierarchyScreen = DWFHierarchyScreen.getInstance();
			String codMasterScreen = hierarchyScreen.getMasterScreen(codigoTela.toString());

			if (codMasterScreen == null) {
				codMasterScreen = codigoTela.toString();
			}

			hierarchyScreen.setMasterScreen(gridTelaVO.getNumeroControle().toString(), codMasterScreen);

			GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper.getSession());
			grid.buildGrid(new ArrayList(), codGrid.toString());
		}
		
		gridData.clear();
	}

	public void desativarFiltro() throws Exception {
		filtroBean.desativa();
	}
	
	public boolean temGridVirtual() {
		return gridsVirtuais != null && gridsVirtuais.size() > 0;
	}

	/**
	 * Reads the class name from the main control's "dwfFormListener" property and creates it with
	 * its no-argument constructor through the context class loader. Any failure is rethrown as
	 * IllegalArgumentException with the original cause. With no property or no value, the listener
	 * stays null and setDynamicVO skips it.
	 */
	private void setDwfFormListener() {
		ControleTelaVO controleTelaVO = estruturaControle.getControlePrincipal();
		PropriedadeControleVO prop = controleTelaVO.getPropriedades("dwfFormListener");
		
		if (prop != null) {
			String nomeClasse = prop.getValor();
			
			if (nomeClasse != null) {
				try {
					Class listenerClass = ClasspathUtils.getClassFromContextClassLoader(nomeClasse);
					dwfFormListener = (DwfFormListener)listenerClass.newInstance();
				} catch (Exception e) {
					IllegalArgumentException il = new IllegalArgumentException(e.getMessage());
					il.initCause(e);
					throw il;
				}
			}
		}
	}
	
	/**
	 * Clears and refills the same map instead of replacing it, so a map already obtained from
	 * getExpressaoDataBind sees the new values.
	 */
	private void carregaDataBind() throws Exception {
		expressaoDataBind.clear();

		DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		
		Map data = facade.avaliaExpressaoDataBind(codigoTela, dynamicVO == null ? null
					: (EntityPrimaryKey) dynamicVO.getPrimaryKey());
		expressaoDataBind.putAll(data);
	}
}
