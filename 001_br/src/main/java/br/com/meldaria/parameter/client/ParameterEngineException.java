package br.com.meldaria.parameter.client;

/**
 * Parâmetro ou grupo de parâmetros desconhecido, ou valor que não serve ao tipo do parâmetro.
 */
public class ParameterEngineException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterEngineException(String message) {
		super(message);
	}
}
