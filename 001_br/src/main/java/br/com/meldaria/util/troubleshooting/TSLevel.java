package br.com.meldaria.util.troubleshooting;

/**
 * Nível de um erro registrado no troubleshooting.
 */
public enum TSLevel {
	ERROR
}
