package br.com.meldaria.modelcore.comercial;

/**
 * Erro de regra de negócio não verificado, com o código da mensagem ao fim do texto.
 */
public class EstoqueBusinessRuntimeException extends RuntimeException {

	public EstoqueBusinessRuntimeException(String mensagem, String codigo) {
		super(mensagem + " (" + codigo + ")");
	}
}
