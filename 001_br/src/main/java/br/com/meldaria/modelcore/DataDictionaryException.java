package br.com.meldaria.modelcore;

/**
 * Erro ao ler o dicionário de dados.
 */
public class DataDictionaryException extends Exception {
	private static final long serialVersionUID = 1L;
}
