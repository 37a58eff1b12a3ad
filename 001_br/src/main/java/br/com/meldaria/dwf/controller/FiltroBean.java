/*
 * Keeps the filter state of one screen, identified by codigoTela, and works with a filter facade
 * taken from the current thread's session. A current filter is set either by loading it from the
 * facade (carregaFiltroCorrente) or by handing one in (carregarFiltro). loadParameters then
 * fetches that filter's parameter definitions, and carregaParametros turns the raw request strings
 * into typed values in valoresParametros. desativa switches the filter off on the backend and
 * empties the local state. Several methods store the fetched facade in filtroTelaFacade, and
 * loadParameters reuses that field without fetching it again.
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
	 * Parameter definitions keyed by parameter name, with ParametroFiltro values; null until
	 * loadParameters or the setter assigns it.
	 */
	private Map parametrosFiltroCorrente;

	/**
	 * Converted parameter values under the same keys as parametrosFiltroCorrente; a TreeMap, so
	 * iteration follows key order.
	 */
	private Map valoresParametros;

	private Map varsFiltroTela;

	private Map varsFiltroTelaDefault;

	public FiltroBean(BigDecimal codigoTela) {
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
	 * Stores the session's facade in filtroTelaFacade as a side effect, which a later
	 * loadParameters relies on.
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

	/**
	 * @param valoresParametros
	 *            The valoresParametros to set.
	 */
	public void setValoresParametros(Map valoresParametros) {
		this.valoresParametros = valoresParametros;
	}

	/**
	 * @return Returns the valoresParametros.
	 */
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

	/**
	 * Queries the facade on every call and overwrites the field, so a map passed to
	 * setVarsFiltroTelaDefault is replaced on the next get.
	 */
	public Map getVarsFiltroTelaDefault() throws Exception {

		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());

		varsFiltroTelaDefault = filtroTelaFacade.getVariaveisTela(codigoTela);

		return varsFiltroTelaDefault;
	}

	/**
	 * Builds a key-to-expression map, sorted by key, from the current parameter definitions;
	 * parametrosFiltroCorrente must be non-null here, for example after loadParameters.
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

	public void carregaFiltroCorrente() throws Exception {
		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());
		filterDescriptor = filtroTelaFacade.getFiltroCorrente(codigoTela);
	}

	public void carregaParametros(Map data) throws Exception {

		// With no parameter definitions there is nothing to read, and valoresParametros is left as
		// it is.
		if (!temParametro()) {
			return;
		}

		Iterator iter = parametrosFiltroCorrente.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			ParametroFiltro parametroFiltro = (ParametroFiltro) entry.getValue();

			// A key absent from data gives null here, which the check below turns into an
			// exception.
			String valor = (String) data.get(key);

			DynamicLog.getLog().info("parFil: " + key + " v: " + valor);
			valor = StringUtils.getEmptyAsNull(valor);
			if (valor == null) {
				// The exception stops the loop, so values already converted earlier in this call
				// stay in valoresParametros.
				throw new FiltroParamNaoInformadoException("Parametro referente a expressão: " + parametroFiltro.getExpressao() + " não informado");
			}
			
			Object valorConv = converteValor(parametroFiltro, valor);
			// Overwrites any value kept from a previous call for the same key.
			valoresParametros.put(key, valorConv);
		}

	}

	/**
	 * The argument is stored before the null check, so a null call still clears the loaded
	 * descriptor before it throws.
	 */
	public void carregarFiltro(FilterDescriptor filterDescriptor) throws Exception {
		this.filterDescriptor = filterDescriptor;
		if (this.filterDescriptor == null) {
			throw new Exception("Nenhum filtro foi carregado!");
		}
	}

	public void desativa() throws Exception {

		filtroTelaFacade = Facade.getFiltroTelaFacade(ThreadLocalWrapper.getSession());

		// Fails before deactivating anything when the backend has no current filter, and then the
		// local state stays as it is.
		FilterDescriptor fd = filtroTelaFacade.getFiltroCorrente(codigoTela);
		if (fd == null) {
			throw new Exception("Não existe filtro aplicado para esta tela.");
		}
		filtroTelaFacade.desativarFiltro(codigoTela);

		this.clearFiltroCarregado();
	}

	public void loadParameters() throws Exception {

		// Uses whatever facade is already in filtroTelaFacade: getExpressaoFiltro,
		// getVarsFiltroTelaDefault, carregaFiltroCorrente, desativa or the setter must have set it
		// first.
		parametrosFiltroCorrente = filtroTelaFacade.getParametrosFiltro(codigoTela, filterDescriptor);

		DynamicLog.getLog().info("parametros: " + parametrosFiltroCorrente);

		// With no parameters, values from an earlier filter would be stale, so they are dropped.
		if (!temParametro()) {
			valoresParametros.clear();
		}
	}

	public boolean temParametro() {

		// True only for a non-null map with at least one entry.
		if ((parametrosFiltroCorrente != null) && (parametrosFiltroCorrente.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	private void clearFiltroCarregado() {
		filterDescriptor = null;
		if (temParametro()) {
			// Clears the map object in place, so any other holder of that same map sees it emptied
			// too.
			parametrosFiltroCorrente.clear();
		}
		valoresParametros.clear();
	}

	private Object converteValor(ParametroFiltro parametroFiltro, String valor) throws ConverterException {
		String tipo = parametroFiltro.getTipo();
		// The parameter's type string picks the conversion; a failed conversion propagates as
		// ConverterException out of carregaParametros.
		return ConvertUtil.convert(tipo, valor);
	}

}
