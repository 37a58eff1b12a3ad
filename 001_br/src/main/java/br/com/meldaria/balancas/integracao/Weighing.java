/*
 * Contract for scale parsers: turn text into a weight, name the protocol, enable logging.
 */
package br.com.meldaria.balancas.integracao;

public interface Weighing {

	double processarPeso(String peso) throws Exception;

	String recuperarProtocolo();

	void hasLog(boolean saveLog);

}
