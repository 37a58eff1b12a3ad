package br.com.meldaria.modelcore.comercial;

/**
 * Erro de regra de negócio, com o código da mensagem ao fim do texto.
 */
public class EstoqueBusinessException extends Exception {

	public EstoqueBusinessException(Throwable causa, String codigo) {
		super(causa.getMessage() + " (" + codigo + ")", causa);
	}
}
