package br.com.meldaria.util.exception;

/**
 * Exceção cuja mensagem pode ser mostrada ao usuário como está.
 */
public class SafeException extends Exception {

	public SafeException(String message) {
		super(message);
	}
}
