package com.meldaria.util;

/**
 * Dados tirados do nome de um arquivo de tabela dinâmica da ECF
 * ("SPEDECF_DINAMICO$SPEDECF_DINAMICO_aaaa_chave...").
 */
public class DadosNomeArquivoECF {

	private String key;

	/**
	 * A chave começa na coluna 39: tem 6 caracteres quando a coluna 43 é '_', senão 4 (a mesma regra
	 * da lista de tabelas enviadas). Nome curto demais fica sem chave.
	 */
	public DadosNomeArquivoECF(String nomeArquivo) {
		if (nomeArquivo != null && nomeArquivo.length() >= 44) {
			boolean longa = nomeArquivo.charAt(43) == '_' && nomeArquivo.length() >= 45;
			key = nomeArquivo.substring(39, longa ? 45 : 43);
		}
	}

	public String getKey() {
		return key;
	}
}
