/*
 * Holds one screen's filter state, keyed by codigoTela: the current FilterDescriptor, its
 * parameter definitions, and the converted values supplied for them. Facade-backed methods fetch
 * the DWFFilterFacade through the thread's session and store it in filtroTelaFacade.
 * loadParameters then reuses that stored facade, so one of those methods (or the setter) has to
 * run first. A typical path is carregaFiltroCorrente, loadParameters, then carregaParametros with
 * submitted data. desativa undoes the filter on the facade and wipes the local state.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.converter.ConvertUtil;
import br.com.meldaria.dwf.controller.converter.ConverterException;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.modelcore.filter.ParametroFiltro;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FiltroBean implements Serializable {

	private BigDecimal codigoTela;

	private DWFFilterFacade filtroTelaFacade;

	private FilterDescriptor filterDescriptor;

	/**
	 * Maps parameter key to ParametroFiltro, as returned by the facade. It is null until
	 * loadParameters or the setter runs, and temParametro treats null and empty alike.
	 */
	private Map parametrosFiltroCorrente;

	/**
	 * Maps key to converted value. It starts as a TreeMap, so keys stay sorted and must be
	 * mutually comparable; carregaParametros fills it with String keys.
	 */
	private Map valoresParametros;

	private Map varsFiltroTela;

	private Map varsFiltroTelaDefault;

	public FiltroBean(BigDecimal codigoTela) {
		super();
		this.codigoTela = codigoTela;
		valoresParametros = new TreeMap();
		varsFiltroTela = new HashMap();
		varsFiltroTelaDefault = new HashMap();
	}

	public void setCodigoTela(BigDecimal codigoTela) {
		this.codigoTela = codigoTela;
	}

	public BigDecimal getCodigoTela() {
		return codigoTela;
	}

	/**
	 * Refreshes filtroTelaFacade from the current session before asking it for the expression of
	 * fd on this screen.
	 */
	public String getExpressaoFiltro(FilterDescriptor fd) throws Exception {
		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		return filtroTelaFacade.getExpressaoFiltro(codigoTela, fd);
	}

	public void setFilterDescriptor(FilterDescriptor filterDescriptor) {
		this.filterDescriptor = filterDescriptor;
	}

	public FilterDescriptor getFilterDescriptor() {
		return filterDescriptor;
	}

	public void setFiltroTelaFacade(DWFFilterFacade filtroTelaFacade) {
		this.filtroTelaFacade = filtroTelaFacade;
	}

	public DWFFilterFacade getFiltroTelaFacade() {
		return filtroTelaFacade;
	}

	public void setParametrosFiltroCorrente(Map parametrosFiltroCorrente) {
		this.parametrosFiltroCorrente = parametrosFiltroCorrente;
	}

	public Map getParametrosFiltroCorrente() {
		return parametrosFiltroCorrente;
	}

	public void setValoresParametros(Map valoresParametros) {
		this.valoresParametros = valoresParametros;
	}

	public Map getValoresParametros() {
		return valoresParametros;
	}

	public void setVarsFiltroTela(Map varsFiltroTela) {
		this.varsFiltroTela = varsFiltroTela;
	}

	public Map getVarsFiltroTela() throws Exception {
		return varsFiltroTela;
	}

	public void setVarsFiltroTelaDefault(Map varsFiltroTelaDefault) {
		this.varsFiltroTelaDefault = varsFiltroTelaDefault;
	}

	public Map getVarsFiltroTelaDefault() throws Exception {
		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		// Overwritten on every read, so a map given to the setter lasts only until the next call
		// here.
		varsFiltroTelaDefault = filtroTelaFacade.getVariaveisTela(codigoTela);
		return varsFiltroTelaDefault;
	}

	/**
	 * Returns key to expression text for each current parameter, sorted by key. It needs
	 * parametrosFiltroCorrente set, and every value must be a ParametroFiltro or the cast fails.
	 */
	public Map buildParametros() {
		Map ret = new TreeMap();
		Iterator iter = parametrosFiltroCorrente.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			ParametroFiltro criteriaParameter = (ParametroFiltro) entry.getValue();
			ret.put(entry.getKey(), criteriaParameter.getExpressao());
		}
		return ret;
	}

	/**
	 * Replaces filterDescriptor with the facade's current filter for this screen; parameters are
	 * not reloaded until loadParameters runs.
	 */
	public void carregaFiltroCorrente() throws Exception {
		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		filterDescriptor = filtroTelaFacade.getFiltroCorrente(codigoTela);
	}

	/**
	 * Reads one String per parameter key from data and converts it by the parameter's tipo. With
	 * no parameters it returns without touching valoresParametros. Values converted before a
	 * missing one stay stored when the exception is thrown: if key A is visited before B and data
	 * holds only A, A's converted value remains.
	 */
	public void carregaParametros(Map data) throws Exception {
		if (!temParametro()) return;
		Iterator iter = parametrosFiltroCorrente.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			ParametroFiltro parametroFiltro = (ParametroFiltro) entry.getValue();
			String valor = (String) data.get(key);
			DynamicLog.getLog().info("parFil: " + key + " v: " + valor);
			valor = StringUtils.getEmptyAsNull(valor);
			// A null value after getEmptyAsNull ends the loop with
			// FiltroParamNaoInformadoException naming the parameter's expression.
			if ((valor == null)) throw new FiltroParamNaoInformadoException("Parametro referente a expressão: " + parametroFiltro.getExpressao() + " não informado");
			Object valorConv = converteValor(parametroFiltro, valor);
			valoresParametros.put(key, valorConv);
		}
	}

	/**
	 * Stores the descriptor before checking it, so passing null clears filterDescriptor and then
	 * throws.
	 */
	public void carregarFiltro(FilterDescriptor filterDescriptor) throws Exception {
		this.filterDescriptor = filterDescriptor;
		if (filterDescriptor == null) {
			throw new Exception("Nenhum filtro foi carregado!");
		}
	}

	/**
	 * Checks with the facade that a filter is active for this screen and throws if not. Only then
	 * does it deactivate the filter there and reset the local filter, parameters and values.
	 */
	public void desativa() throws Exception {
		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		FilterDescriptor fd = filtroTelaFacade.getFiltroCorrente(codigoTela);
		if (fd == null) throw new Exception("Não existe filtro aplicado para esta tela.");
		filtroTelaFacade.desativarFiltro(codigoTela);
		clearFiltroCarregado();
	}

	/**
	 * Uses filtroTelaFacade as last stored, without fetching it again, to get the parameters for
	 * the current filterDescriptor. When none come back, previously entered values are dropped.
	 */
	public void loadParameters() throws Exception {
		parametrosFiltroCorrente = filtroTelaFacade.getParametrosFiltro(codigoTela, filterDescriptor);
		DynamicLog.getLog().info("parametros: " + parametrosFiltroCorrente);
		if (!temParametro()) valoresParametros.clear();
	}

	public boolean temParametro() {
		return parametrosFiltroCorrente != null && parametrosFiltroCorrente.size() > 0;
	}

	/**
	 * Empties the parameter map in place rather than discarding it, so a holder of the same map
	 * from getParametrosFiltroCorrente sees it emptied too.
	 */
	private void clearFiltroCarregado() {
		filterDescriptor = null;
		if (temParametro()) {
			parametrosFiltroCorrente.clear();
		}
		valoresParametros.clear();
	}

	/**
	 * Delegates to ConvertUtil with the parameter's declared type; a ConverterException propagates
	 * out of carregaParametros.
	 */
	private Object converteValor(ParametroFiltro parametroFiltro, String valor) throws ConverterException {
		String tipo = parametroFiltro.getTipo();

		return ConvertUtil.convert(tipo, valor);

	}

}
