/*
 * Manages the saved filters of one screen, identified by idTela, and delegates storage and lookup
 * to a DWFFilterFacade taken from the current thread's session. getFiltrosDisponiveis reloads the
 * filters into two maps keyed by index, one for built-in filters and one for user filters.
 * getFilterDescriptor, deletar, salvar and aplicarFiltro read those maps, so they only find what
 * the latest reload put there. aplicarFiltro resolves the chosen descriptor and converts its
 * required parameters from the screen values. It then has the subclass mark the filter active and
 * apply it, and clears the held descriptor afterwards.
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
import java.util.Map.Entry;
import java.util.TreeMap;

public abstract class AbstractDWFFilter {

	protected BigDecimal idTela;

	/**
	 * Set once when the instance is constructed, from the session bound to the constructing
	 * thread, and not refreshed afterwards.
	 */
	protected DWFFilterFacade filtroTelaFacade = Facade
			.getFiltroTelaFacade(ThreadLocalWrapper.getSession());

	protected String nomeEntidade;

	/**
	 * Descriptor held between calls. aplicarFiltro may replace it and sets it back to null once
	 * aplicar returns normally, so a later getParametrosFiltro gets an empty map unless
	 * setDescriptor is called again.
	 */
	private FilterDescriptor descriptor;

	/**
	 * Keyed by FilterDescriptor.getIndex(). Built-in and user descriptors are kept in separate
	 * maps so the same index can exist in both, matching the B_/U_ prefixes produced by
	 * DWFFilterUtil.geraIdFiltro.
	 */
	private Map filtrosBuildin = new HashMap();

	private Map filtrosUser = new HashMap();

	public AbstractDWFFilter() throws Exception {
	}

	public void setDescriptor(FilterDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public FilterDescriptor getDescriptor(){
		return this.descriptor;
	}
	
	
	public String getExpressao(FilterDescriptor fd) throws Exception {
		return filtroTelaFacade.getExpressaoFiltro(getIdTela(), fd);
	}



	/**
	 * Returns null when the index is not in the chosen map, including when getFiltrosDisponiveis
	 * has not yet been called on this instance.
	 */
	public FilterDescriptor getFilterDescriptor(BigDecimal indFiltro,
			boolean buildin) throws Exception {
		FilterDescriptor filterDescriptor = null;
		if (buildin) {
			filterDescriptor = (FilterDescriptor) filtrosBuildin
					.get(indFiltro);

		} else {
			filterDescriptor = (FilterDescriptor) filtrosUser.get(indFiltro);
		}

		return filterDescriptor;
	}



	public FilterDescriptor getFiltroCorrente() throws Exception {
		return this.filtroTelaFacade.getFiltroCorrente(this.idTela);
	}

	/**
	 * Example: a built-in filter with index 3 named Ativos becomes the entry "B_3" mapped to its
	 * url-encoded name. The result is ordered by the encoded names, ignoring case. Throws
	 * IllegalStateException, through carregarFiltros, when the facade returns no collection.
	 */
	public Map getFiltrosDisponiveis() throws Exception {
		Map mapFiltros = new HashMap();
		carregarFiltros();
		buildMapRetorno(filtrosBuildin, mapFiltros);
		buildMapRetorno(filtrosUser, mapFiltros);
		return MapUtils.sortByValue(mapFiltros,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						if (o1 instanceof String && o2 instanceof String) {
							String s1 = (String) o1;
							String s2 = (String) o2;
							return s1.compareToIgnoreCase(s2);
						} else {
							return 1000;
						}
					}

				});
	}
	
	public BigDecimal getIdTela() {
		return idTela;
	}

	public Map getParametrosFiltro() throws Exception {
		// With no descriptor selected, an empty map is returned and the facade is not called.
		if (descriptor == null) {
			return new HashMap();
		}
		return filtroTelaFacade.getParametrosFiltro(this.idTela, descriptor);

	}

	public final void aplicarFiltro(
			AbstractCommandResponse commandResponse,
			PopulateManager populateManager, BigDecimal idFiltro, Map paramTela, boolean filtroBuildIn)
			throws Exception {

		// A null idFiltro keeps the descriptor set earlier through setDescriptor. A non-null one
		// replaces it with the cached lookup, which may be null, and in that case the filter step
		// is skipped.
		if (idFiltro != null){
			this.descriptor = getFilterDescriptor(idFiltro, filtroBuildIn);
		}
		// Converted parameter values, ordered by parameter key because this is a TreeMap.
		Map staticParam = new TreeMap();
		if (descriptor != null) {
			// The entity name is written into the descriptor before the facade reads its
			// parameters and before the filter is made active.
			descriptor.setEntityName(this.nomeEntidade);
			Map paramFiltro = filtroTelaFacade.getParametrosFiltro(idTela,
					descriptor);
			// Runs before the parameter check below, so the filter has already been made active
			// when a missing parameter throws.
			makeActiveFilter(filtroTelaFacade, descriptor, idTela);

			if (paramFiltro != null && !paramFiltro.isEmpty()) {

				Iterator ite = paramFiltro.entrySet().iterator();
				while (ite.hasNext()) {
					Entry entry = (Entry) ite.next();
					// Each parameter the filter declares must have a non-empty String in paramTela
					// under the same key. For example, a declared parameter DTINI with paramTela
					// lacking DTINI throws FiltroParamNaoInformadoException.
					String paramFilter = (String) paramTela
							.get(entry.getKey());
					if (paramFilter == null || paramFilter.length() == 0) {
						throw new FiltroParamNaoInformadoException(
								"Parametros n\u00e3o informados");
					} else {
						ParametroFiltro param = (ParametroFiltro) entry
								.getValue();
						// The screen's text is converted according to the parameter's declared
						// type before it is stored.
						staticParam.put(entry.getKey(), ConvertUtil.convert(param
								.getTipo(), (String )paramTela.get(entry
								.getKey())));
					}
				}
			}
			
		}
		
		aplicar(commandResponse, populateManager, idFiltro, paramTela, staticParam, filtroBuildIn);
		this.descriptor = null;
	}

	public abstract void makeActiveFilter(DWFFilterFacade filtroFacade, FilterDescriptor descriptor, BigDecimal idTela) throws Exception;

	
	protected abstract void aplicar(
			AbstractCommandResponse commandResponse,
			PopulateManager populateManager, BigDecimal idFiltro, Map paramTela, 
			Map paramAplicarFiltro, boolean filtroBuildIn) throws Exception; 
	
	public void setIdTela(BigDecimal idTela) {
		this.idTela = idTela;
	}
	/**
	 * Both ids are required. The descriptor comes from the cached maps, so an index that was not
	 * loaded reaches removerFiltro as null.
	 */
	public void deletar(BigDecimal idFiltro, boolean filtroBuildIn)
			throws Exception {

		if (idFiltro == null || idTela == null) {
			throw new IllegalArgumentException(
					"Id do Filtro  ou id da Tela n\u00e3o informado");
		}
		
		FilterDescriptor fd = getFilterDescriptor(idFiltro, filtroBuildIn);
		filtroTelaFacade.removerFiltro(this.idTela, fd);

	}

	/**
	 * Requires the facade to report a current filter for the screen, so deactivating twice in a
	 * row throws a plain Exception.
	 */
	public void desativarFiltro() throws Exception {
		if(this.filtroTelaFacade.getFiltroCorrente(this.idTela) == null){
			throw new Exception("N\u00e3o existe filtro aplicado para esta tela.");
		}
		this.filtroTelaFacade.desativarFiltro(this.idTela);
	}

	public FilterDescriptor salvar(BigDecimal idFiltro, String nomeFiltro, String expressao, boolean filtroBuildIn) throws Exception {
		validaDadosFiltro(nomeFiltro, expressao);
		FilterDescriptor filterDescriptor = null;
		// Example: idFiltro 0 or 5 updates the cached descriptor with that index, while null or -1
		// creates a new filter.
		boolean eAlteracao = idFiltro != null && idFiltro.signum() >= 0;
		if (eAlteracao) {
			FilterDescriptor fd = getFilterDescriptor(idFiltro, filtroBuildIn);
			filterDescriptor = filtroTelaFacade.alterarFiltro(this.idTela, fd, nomeFiltro,
					expressao);
		} else {
			filterDescriptor = filtroTelaFacade.adicionarFiltro(this.idTela, nomeFiltro,
					expressao);
		}

		return filterDescriptor;

	}
	
	/**
	 * Entries from both maps go into the same destination map. Keys are B_/U_ ids and values are
	 * the descriptor names, url-encoded with DWRController.urlEncoder.
	 */
	private void buildMapRetorno(Map filtros, Map Destino) {
		Iterator iter = filtros.entrySet().iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			FilterDescriptor value = (FilterDescriptor) entry.getValue();
			String idFil = DWFFilterUtil.geraIdFiltro(value.getIndex(), value
					.isBuildIn());
			if (value instanceof FilterDescriptor) {
				String descCodificada = DWRController
						.urlEncoder(value.getName());
				Destino.put(idFil, descCodificada);
			}

		}
	}
	
	private void carregarFiltros() throws Exception {
		Collection filtros = this.filtroTelaFacade
				.getFiltros(this.idTela);

		// Both maps are emptied before being refilled, so filters no longer returned by the facade
		// disappear. If an index repeats within one kind, the last descriptor wins.
		this.filtrosBuildin.clear();
		this.filtrosUser.clear();
		if (filtros != null) {
			Iterator iter = filtros.iterator();
			while (iter.hasNext()) {
				FilterDescriptor element = (FilterDescriptor) iter.next();

				if (element.isBuildIn()) {
					filtrosBuildin.put(element.getIndex(), element);
				} else {
					filtrosUser.put(element.getIndex(), element);
				}

			}

		} else {
			throw new IllegalStateException("N\u00e3o exite nenhum filtro para a tela: " + this.idTela);
		}

	}
	
	private void validaDadosFiltro(String nomeFiltro, String expressao)
	throws CommandException {
		// A null name or expression, or anything getEmptyAsNull turns into null, raises
		// CommandException before the facade is called.
		nomeFiltro = StringUtils.getEmptyAsNull(nomeFiltro);

		expressao = StringUtils.getEmptyAsNull(expressao);

		if (nomeFiltro == null ||  expressao== null) {
			throw new CommandException( "Dados requeridos do filtro, inv\u00e1lido");
		}
	}
	

}
