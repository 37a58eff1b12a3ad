package br.com.meldaria.jape;

/**
 * Falha da camada de persistência (dicionário, SQL ou entidade não encontrada).
 */
public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
