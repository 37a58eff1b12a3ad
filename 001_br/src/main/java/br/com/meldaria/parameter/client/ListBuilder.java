package br.com.meldaria.parameter.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Listas guardadas em texto nos parâmetros.
 */
public class ListBuilder {

	/**
	 * Números separados por vírgula ("1, 5,7"); itens vazios são ignorados.
	 */
	public static List<BigDecimal> buildNumericListFromParameter(String valor) {
		List<BigDecimal> lista = new ArrayList<BigDecimal>();
		for (String item : valor.split(",")) {
			if (item.trim().length() > 0) {
				lista.add(new BigDecimal(item.trim()));
			}
		}
		return lista;
	}
}
