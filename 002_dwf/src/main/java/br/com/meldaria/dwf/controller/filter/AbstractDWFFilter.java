/*
 * Manages the saved filters of one screen, identified by idTela, through a DWFFilterFacade taken
 * from the current thread's session. carregarFiltros reloads the screen's filters into two maps
 * keyed by index, one for built-in filters and one for user filters. getFiltrosDisponiveis runs
 * that reload, and lookups by index (getFilterDescriptor, deletar, salvar with an id) only find
 * what the last reload stored. aplicarFiltro is a template: it resolves the descriptor, has the
 * subclass mark it active, checks and converts the screen values for the filter's parameters, then
 * hands everything to the subclass's aplicar. The descriptor field carries the chosen filter
 * between setDescriptor and aplicarFiltro.
 */
package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.FiltroParamNaoInformadoException;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.converter.ConvertUtil;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.modelcore.filter.ParametroFiltro;

import com.meldaria.util.MapUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractDWFFilter {

	/**
	 * The facade is fetched once, when the object is built, from the session that
	 * ThreadLocalWrapper holds for the constructing thread.
	 */
	protected DWFFilterFacade filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());

	/**
	 * Keys are FilterDescriptor.getIndex values, and carregarFiltros is the only code that fills
	 * this map and filtrosUser.
	 */
	private Map filtrosBuildin = new HashMap();

	private Map filtrosUser = new HashMap();

	protected BigDecimal idTela;

	protected String nomeEntidade;

	private FilterDescriptor descriptor;

	public AbstractDWFFilter() throws Exception {
	}

	public void setDescriptor(FilterDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public FilterDescriptor getDescriptor() {
		return descriptor;
	}

	public String getExpressao(FilterDescriptor fd) throws Exception {
		return filtroTelaFacade.getExpressaoFiltro(getIdTela(), fd);
	}

	/**
	 * HashMap lookup uses BigDecimal.equals, which also compares scale, so a key of 1 does not
	 * find an entry stored under 1.0; null is returned when nothing matches.
	 */
	public FilterDescriptor getFilterDescriptor(BigDecimal indFiltro, boolean buildin) throws Exception {
		FilterDescriptor filterDescriptor = null;
		if (buildin) {
			filterDescriptor = (FilterDescriptor) this.filtrosBuildin.get(indFiltro);
		} else {
			filterDescriptor = (FilterDescriptor) this.filtrosUser.get(indFiltro);
		}
		return filterDescriptor;
	}

	public FilterDescriptor getFiltroCorrente() throws Exception {
		return filtroTelaFacade.getFiltroCorrente(this.idTela);
	}

	/**
	 * Keys take the form "B_n" or "U_n" from geraIdFiltro, so a built-in and a user filter with
	 * the same index do not overwrite each other; values are URL-encoded names, and the comparator
	 * given to MapUtils.sortByValue compares String values ignoring case.
	 */
	public Map getFiltrosDisponiveis() throws Exception {
		Map mapFiltros = new HashMap();
		carregarFiltros();
		buildMapRetorno(filtrosBuildin, mapFiltros);
		buildMapRetorno(filtrosUser, mapFiltros);

		return MapUtils.sortByValue(mapFiltros, new Comparator() {
			public int compare(Object o1, Object o2) {
				if ((o1 instanceof String) && (o2 instanceof String)) {
					String s1 = (String) o1;
					String s2 = (String) o2;
					return s1.compareToIgnoreCase(s2);
				}
				return 1000;
			}
		});
	}

	public BigDecimal getIdTela() {
		return idTela;
	}

	/**
	 * Returns an empty map without calling the facade when no descriptor is set.
	 */
	public Map getParametrosFiltro() throws Exception {
		if (this.descriptor == null) {
			return new HashMap();
		}
		return filtroTelaFacade.getParametrosFiltro(this.idTela, this.descriptor);
	}

	public final void aplicarFiltro(AbstractCommandResponse commandResponse, PopulateManager populateManager, BigDecimal idFiltro,
			Map paramTela, boolean filtroBuildIn) throws Exception {
		// With a null idFiltro, the descriptor set earlier through setDescriptor is used, if any.
		if (idFiltro != null) {
			this.descriptor = getFilterDescriptor(idFiltro, filtroBuildIn);
		}
		
		Map staticParam = new TreeMap();
		if (this.descriptor != null) {

			descriptor.setEntityName(this.nomeEntidade);
			Map paramFiltro = filtroTelaFacade.getParametrosFiltro(this.idTela, this.descriptor);

			// Activation happens before the parameters are checked, so a missing parameter throws
			// after the subclass has already made the filter active.
			makeActiveFilter(filtroTelaFacade, descriptor, this.idTela);

			if (paramFiltro != null && !paramFiltro.isEmpty()) {

				Iterator ite = paramFiltro.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					// Every parameter the filter declares needs a non-empty value in paramTela
					// under the same key; paramTela must therefore be non-null whenever the filter
					// has parameters.
					String paramFilter = (String) paramTela.get(entry.getKey());
					if (paramFilter == null || paramFilter.length() == 0) {
						throw new FiltroParamNaoInformadoException("Parametros não informados");
					}
					ParametroFiltro param = (ParametroFiltro) entry.getValue();
					// The raw screen string is converted to the parameter's declared tipo, and the
					// results are kept in key order by the TreeMap.
					staticParam.put(entry.getKey(), ConvertUtil.convert(param.getTipo(), (String) paramTela.get(entry.getKey())));
				}
			}
		}
		// aplicar is called even when there is no descriptor, and then it receives an empty
		// staticParam.
		aplicar(commandResponse, populateManager, idFiltro, paramTela, staticParam, filtroBuildIn);
		// Clearing the descriptor keeps the next call from reusing it, but this step is skipped if
		// an earlier step throws.
		this.descriptor = null;
	}

	public abstract void makeActiveFilter(DWFFilterFacade filtroTelaFacade, FilterDescriptor descriptor, BigDecimal idTela) throws Exception;

	public void setIdTela(BigDecimal idTela) {
		this.idTela = idTela;
	}

	public void deletar(BigDecimal idFiltro, boolean filtroBuildIn) throws Exception {
		if (idFiltro == null || this.idTela == null)
			throw new IllegalArgumentException("Id do Filtro  ou id da Tela não informado");

		// The descriptor is looked up in the maps filled by the last carregarFiltros call.
		FilterDescriptor fd = getFilterDescriptor(idFiltro, filtroBuildIn);
		filtroTelaFacade.removerFiltro(this.idTela, fd);
	}

	public void desativarFiltro() throws Exception {
		FilterDescriptor fd = filtroTelaFacade.getFiltroCorrente(this.idTela);
		if (fd == null)
			throw new Exception("Não existe filtro aplicado para esta tela.");

		filtroTelaFacade.desativarFiltro(this.idTela);
	}

	public FilterDescriptor salvar(BigDecimal idFiltro, String nomeFiltro, String expressao, boolean filtroBuildIn) throws Exception {

		validaDadosFiltro(nomeFiltro, expressao);
		FilterDescriptor fd;

		FilterDescriptor filterDescriptor = null;

		// Zero or a positive id edits an existing filter, while null or a negative id adds a new
		// one; for example, -1 creates a filter and 0 edits index 0.
		boolean eAlteracao = idFiltro != null && idFiltro.signum() >= 0;

		if (eAlteracao) {
			fd = getFilterDescriptor(idFiltro, filtroBuildIn);
			filterDescriptor = filtroTelaFacade.alterarFiltro(this.idTela, fd, nomeFiltro, expressao);
		} else {
			filterDescriptor = filtroTelaFacade.adicionarFiltro(this.idTela, nomeFiltro, expressao);
		}
		return filterDescriptor;
	}

	protected abstract void aplicar(AbstractCommandResponse commandResponse, PopulateManager populateManager, BigDecimal idFiltro, Map paramTela,
			Map staticParam, boolean filtroBuildIn) throws Exception;

	private void buildMapRetorno(Map filtros, Map Destino) {
		Iterator iter = filtros.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			FilterDescriptor value = (FilterDescriptor) entry.getValue();
			// For example, a user filter with index 5 gets the key "U_5".
			String idFil = DWFFilterUtil.geraIdFiltro(value.getIndex(), value.isBuildIn());

			if (value instanceof FilterDescriptor) {
				String descCodificada = DWRController.urlEncoder(value.getName());
				Destino.put(idFil, descCodificada);
			}
		}
	}

	private void carregarFiltros() throws Exception {

		Collection filtros = filtroTelaFacade.getFiltros(this.idTela);

		// Both maps are cleared before they are refilled, so filters removed on the server
		// disappear; they also stay empty when the facade returns null and the exception below is
		// thrown.
		this.filtrosBuildin.clear();
		this.filtrosUser.clear();
		if (filtros != null) {
			Iterator iter = filtros.iterator();
			while (iter.hasNext()) {
				FilterDescriptor element = (FilterDescriptor) iter.next();

				if (element.isBuildIn()) {
					this.filtrosBuildin.put(element.getIndex(), element);
				} else {
					this.filtrosUser.put(element.getIndex(), element);
				}
			}
		} else {
			throw new IllegalStateException("Não exite nenhum filtro para a tela: " + this.idTela);
		}
	}

	private void validaDadosFiltro(String nomeFiltro, String expressao) throws CommandException {
		// The name and the expression are normalized with StringUtils.getEmptyAsNull before the
		// null check.
		nomeFiltro = StringUtils.getEmptyAsNull(nomeFiltro);
		expressao = StringUtils.getEmptyAsNull(expressao);
		if (nomeFiltro == null || expressao == null) {

			throw new CommandException("Dados requeridos do filtro, inválido");
		}
	}
}
