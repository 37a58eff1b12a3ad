package br.com.meldaria.modelcore.util;

/**
 * Recusa de login durante uma manutenção programada ativa.
 */
public class ManutencaoProgramadaException extends Exception {
	private static final long serialVersionUID = 1L;

	public ManutencaoProgramadaException(String message) {
		super(message);
	}
}
