/*
 * Declares a reader that returns the weight as a string.
 */
package br.com.meldaria.balancas;

public interface PesoReader {

	String getPeso();


}
