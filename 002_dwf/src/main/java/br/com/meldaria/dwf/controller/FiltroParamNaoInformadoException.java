/*
 * Raised by FiltroBean.carregaParametros when a filter parameter has no value.
 */
package br.com.meldaria.dwf.controller;

public class FiltroParamNaoInformadoException extends FiltroException {

	public FiltroParamNaoInformadoException(String msg) {
		super(msg);
	}

}
