package br.com.meldaria.balancas;

import java.math.BigDecimal;

/**
 * Interface responsabilizada por obter o Peso de uma Balança.
 * @see DigitronReader
 */
public interface BalancaReader {

	/**
	 * Returns the current scale weight. Implementations differ on timeout behaviour.
	 */
	BigDecimal getPeso();

}
