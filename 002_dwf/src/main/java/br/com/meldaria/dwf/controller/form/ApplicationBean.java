/*
 * Caches the structure of one screen: its actions, fields, filter fields, grids, the screen
 * control, and the optional properties and TreeView controls. ApplicationConext.addScreen creates
 * it, and the add methods fill it while the screen is being loaded. Later code looks up fields by
 * name or control number, looks up filter fields by form name or control number, and asks for the
 * instances the fields depend on. addField and addFieldFiltro also record, in fieldsPesq, the
 * display instance of fields whose display type is found in "ECRO" and that have a display field
 * number. addGrid records virtual grids by name, and records in mapDeps the links between a grid's
 * instance and the parent instance.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Estrutura da tela para efeito de cache.
 */
public class ApplicationBean implements Serializable {

	/* acoes */
	private Collection actions = new ArrayList();
	/* campos */
	private Collection fields = new ArrayList();
	/* camposFiltros */
	private Collection fieldsFiltro = new ArrayList();
	/* grids */
	private Collection grids = new ArrayList();
	/* tela vo */
	private ControleTelaVO controleTelaVO;
	/* Tela de proprieades */
	private ControleTelaVO controleTelaVOPropriedades;

	/* Tela TreeView */
	private ControleTelaVO controleTelaVoTreeView;

	/* campos */
	private Map campoPath;
	/* campos de pesquisa */
	private Map fieldsPesq = new HashMap();

	/* nome do grid --> controle do grid virtual */
	private Map gridVirtuais;

	/* Tem as dependencias das grids e união */
	private Map mapDeps = new HashMap();

	/**
	 * The other collections start empty at declaration. The properties and TreeView controls stay
	 * null until set, and temCamposPropriedades relies on that.
	 */
	public ApplicationBean(final ControleTelaVO controleTelaVO) {
		this.campoPath = new HashMap();
		this.gridVirtuais = new HashMap();
		this.controleTelaVO = controleTelaVO;
	}

	public void setActions(final Collection actions) {
		this.actions = actions;
	}

	public Collection getActions() {
		return this.actions;
	}

	public void setControleTelaVO(final ControleTelaVO controleTelaVO) {
		this.controleTelaVO = controleTelaVO;
	}

	public ControleTelaVO getControleTelaVO() {
		return this.controleTelaVO;
	}

	/**
	 * Writes the same field as setControleTelaVoPropriedade, which is the setter ApplicationConext
	 * calls.
	 */
	public void setControleTelaVOPropriedades(final ControleTelaVO controleTelaVOPropriedades) {
		this.controleTelaVOPropriedades = controleTelaVOPropriedades;
	}

	public ControleTelaVO getControleTelaVOPropriedades() {
		return this.controleTelaVOPropriedades;
	}
	
	/**
	 * Same effect as setControleTelaVOPropriedades.
	 */
	public void setControleTelaVoPropriedade(final ControleTelaVO controleTelaVOpropriedade) {
		this.controleTelaVOPropriedades=controleTelaVOpropriedade;
	}

	/**
	 * Colocar o Objeto de banco para colgar no TreeView
	 * 
	 * @param controleTelaVoTreeView
	 */
	public void setControleTelaVoTreeView(final ControleTelaVO controleTelaVoTreeView) {
		this.controleTelaVoTreeView = controleTelaVoTreeView;
	}

	public ControleTelaVO getControleTelaVoTreeView() {
		return this.controleTelaVoTreeView;
	}

	/**
	 * The field name is everything after the first '-' in key; for example, "form-NOME" gives
	 * "NOME". With no '-', indexOf returns -1 and the whole key is used. The first matching field
	 * wins, and the result is null when none matches. Every name visited is logged.
	 */
	public FormField getField(final String key) {
		final int pos = key.indexOf("-");
		final String nomeCampo = key.substring(pos + 1);
		for (final Iterator iter = this.fields.iterator(); iter.hasNext();) {
			final FormField campo = (FormField) iter.next();
			DynamicLog.getLog().info("c: " + campo.getName());
			if ( nomeCampo.equals(campo.getName()) ) return campo;
		}
		return null;
	}

	/**
	 * Matches on control number with BigDecimal.equals, which is scale sensitive, so 10 and 10.0
	 * do not match. numero must not be null. Only regular fields are searched, not filter fields.
	 */
	public FormField getField(final BigDecimal numero) {
		for (final Iterator iter = this.fields.iterator(); iter.hasNext();) {
			final FormField campo = (FormField) iter.next();
			if ( numero.equals(campo.getNumeroControle()) ) return campo;
		}
		return null;
	}

	/**
	 * key must equal the form name of a filter field, which is "fil_" followed by
	 * DynamicUtil.criaNomeCampoJs of the screen code and the field's control number.
	 */
	public FormField getFieldFiltro(final String key, final BigDecimal codigoTela) {
		for (final Iterator iter = this.fieldsFiltro.iterator(); iter.hasNext();) {
			final FormField campo = (FormField) iter.next();
			final String nomeInst = campo.getCampoTelaVo().getInstancia().getNome();
			final String nomeCampoForm = "fil_"
					+ DynamicUtil.criaNomeCampoJs(codigoTela, campo.getCampoTelaVo().getNumeroControle());
			if ( key.equals(nomeCampoForm) ) return campo;
		}
		return null;
	}

	/**
	 * Searches only the filter fields, comparing control numbers with the same scale-sensitive
	 * BigDecimal.equals.
	 */
	public FormField getFieldFiltro(final BigDecimal codigoControleCampo) {
		for (final Iterator iter = this.fieldsFiltro.iterator(); iter.hasNext();) {
			final FormField campo = (FormField) iter.next();
			if ( codigoControleCampo.equals(campo.getCampoTelaVo().getNumeroControle()) ) return campo;
		}
		return null;
	}

	public void setFields(final Collection fields) {
		this.fields = fields;
	}

	public Collection getFields() {
		return this.fields;
	}

	public Collection getFieldsFiltro() {
		// Returns the live collection, so changes made by callers alter the cache.
		return this.fieldsFiltro;
	}

	public void setGridVirtuais(final Map gridVirtuais) {
		this.gridVirtuais = gridVirtuais;
	}

	public Map getGridVirtuais() {
		return this.gridVirtuais;
	}

	public void setGrids(final Collection grids) {
		this.grids = grids;
	}

	public Collection getGrids() {
		return this.grids;
	}

	/**
	 * Collects each distinct instance of the regular fields, keyed by instance number, so a
	 * repeated number keeps the last one. A field whose display type is found in "ECRO" and that
	 * has a display field number or a display path also adds its display instance. Fields with no
	 * instance are skipped. The result order follows the HashMap, not the field order.
	 */
	public Collection getInstanciasAllFields() {
		final Collection allFields = new ArrayList(this.fields);
		allFields.addAll(this.fieldsPesq.values());

		final Map inst = new HashMap();

		for (final Iterator iter = this.fields.iterator(); iter.hasNext();) {
			final FormField formField = (FormField) iter.next();
			final CampoTelaVO campoTelaVO = formField.getCampoTelaVo();

			final String tipoExibicao = campoTelaVO.getTipoExibicao();

			if ( campoTelaVO.getInstancia() != null ) {
				inst.put(campoTelaVO.getInstancia().getNumero(), campoTelaVO.getInstancia());

				if ( "ECRO".indexOf(tipoExibicao) >= 0 ) {
					if ( (campoTelaVO.getNumeroCampoApresentacao() != null)
							|| (DynamicUtil.getDisplayPath(formField.getControleTelaVO()) != null) ) {
						inst.put(campoTelaVO.getInstanciaApresentacao().getNumero(), campoTelaVO.getInstanciaApresentacao());
					}
				}
			}
		}
		return new ArrayList(inst.values());
	}

	public void setMapDeps(final Map mapDeps) {
		this.mapDeps = mapDeps;
	}

	public Map getMapDeps() {
		return this.mapDeps;
	}

	public void addAction(final EventoControleVO eventoControleVO) {
		this.actions.add(eventoControleVO);
	}

	/**
	 * Fetches the links from the origin instance to the destination and stores them under the
	 * destination, replacing any earlier entry for it. deps must not be null, because its size is
	 * logged.
	 */
	public void addDep(final BigDecimal instDest, final BigDecimal instOrigem) throws Exception {
		final DWFUtilsFacade telaFacade = Facade.getUtilsFacade();
		final Collection deps = telaFacade.getLigacoes(instOrigem, instDest);
		DynamicLog.getLog().info("dep: " + instOrigem + " des: " + instDest + " lig: " + deps.size());
		this.mapDeps.put(instDest, deps);
	}

	/**
	 * Wraps the control in a FormFieldImpl keyed by the control's number and also offers it to
	 * fieldsPesq.
	 */
	public void addField(final ControleTelaVO controleTelaVO) {
		final FormFieldImpl formFieldImpl = new FormFieldImpl(controleTelaVO, controleTelaVO.getNumero());
		this.fields.add(formFieldImpl);
		addFieldPesq(formFieldImpl);
	}

	/**
	 * Filter fields go into their own collection, so getField never returns them; they still feed
	 * fieldsPesq.
	 */
	public void addFieldFiltro(final ControleTelaVO controleTelaVO) {
		final FormFieldImpl formFieldImpl = new FormFieldImpl(controleTelaVO, controleTelaVO.getNumero());
		this.fieldsFiltro.add(formFieldImpl);
		addFieldPesq(formFieldImpl);
		DynamicLog.getLog().info("campoFiltro: " + formFieldImpl.getLabel());
	}

	public void addGrid(final ControleTelaVO controleTelaVO, final BigDecimal numInstancia) throws Exception {
		// The control's sub-control must be a GridTelaVO, otherwise the cast fails.
		final GridTelaVO gridTelaVO = (GridTelaVO) controleTelaVO.getSubControle();
		this.grids.add(gridTelaVO);

		final DWFFacade facade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		// The grid's display control is loaded through the session's facade, and that control
		// decides whether the grid is virtual.
		final ControleTelaVO controleGrid = facade.getTela(gridTelaVO.getNumeroControleApres());

		// Guarda o controle dos grids virtuais pelo nome do grid
		if ( DynamicUtil.ehGridVirtual(controleGrid) ) {
			// A second grid with the same name replaces the earlier entry.
			this.gridVirtuais.put(controleTelaVO.getNome(), controleGrid);
			DynamicLog.getLog().info("addGridVirtual: " + controleTelaVO.getNome() + " n: "
					+ gridTelaVO.getNumeroControleApres());
		}

		// Records the links from the screen instance numInstancia to the grid's instance.
		addDep(gridTelaVO.getInstancia().getNumero(), numInstancia);
	}

	public void initPathCampo(final Map path, final FormManagerImpl form) {
		// Adds an entry per field under the name built from its instance and path. Existing
		// entries are not cleared, and equal built names overwrite one another.
		for (final Iterator iter = this.fields.iterator(); iter.hasNext();) {
			final FormField formField = (FormField) iter.next();
			final CampoTelaVO campoTelaVO = formField.getCampoTelaVo();
			final InstanciaVO instanciaVO = campoTelaVO.getInstancia();
			final String nomeCampo = form.buildNomeCampo(instanciaVO, formField.getName(), path);
			this.campoPath.put(nomeCampo, formField);
		}
	}

	public void printActions() {
		DynamicLog.getLog().info(" acoes:");
		for (final Iterator iter = this.actions.iterator(); iter.hasNext();) {
			final EventoControleVO element = (EventoControleVO) iter.next();
			DynamicLog.getLog().info("  acao: " + element.getOnClick());
		}
	}

	/**
	 * Logging only; it does not change the cached structure.
	 */
	public void printAll() {
		DynamicLog.getLog().info("Dados de tela----------------------- ");
		printFields();
		printActions();
		printGrids();
		DynamicLog.getLog().info("fim--------------------------------- ");
	}

	public void printFields() {
		DynamicLog.getLog().info(" campos:");
		for (final Iterator iter = this.fields.iterator(); iter.hasNext();) {
			final FormFieldImpl element = (FormFieldImpl) iter.next();
			DynamicLog.getLog().info("  campo: " + element.getName());
		}
	}

	public void printGrids() {
		DynamicLog.getLog().info(" grids:");
		for (final Iterator iter = this.grids.iterator(); iter.hasNext();) {
			final GridTelaVO element = (GridTelaVO) iter.next();
			DynamicLog.getLog().info("  grid: " + element.getInstancia().getNome());
		}
	}

	/**
	 * Verifica se tem campos na tela de propriedades.
	 * 
	 * @return
	 */
	public boolean temCamposPropriedades() {
		// True only when the properties control is set and has at least one child.
		if ( (this.controleTelaVOPropriedades != null) && (this.controleTelaVOPropriedades.getFilhos() != null)
				&& (this.controleTelaVOPropriedades.getFilhos().size() > 0) ) {
			return true;
		}
		return false;
	}

	/**
	 * Registra a instância de apresentação do campo como campo de pesquisa.
	 */
	private void addFieldPesq(final FormField formField) {
		// Only the display instance is stored, keyed by its number. Unlike getInstanciasAllFields,
		// a display path alone does not qualify a field.
		final CampoTelaVO campoTelaVO = formField.getCampoTelaVo();
		final String tipoExibicao = campoTelaVO.getTipoExibicao();

		// indexOf matches any substring of "ECRO", such as "C" or "RO". A null display type throws
		// NullPointerException.
		if ( "ECRO".indexOf(tipoExibicao) >= 0 ) {
			if ( (campoTelaVO.getNumeroCampoApresentacao() != null) ) this.fieldsPesq.put(campoTelaVO
					.getInstanciaApresentacao().getNumero(), campoTelaVO.getInstanciaApresentacao());
		}

	}

}
