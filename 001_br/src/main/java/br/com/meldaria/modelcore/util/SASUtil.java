package br.com.meldaria.modelcore.util;

/**
 * Códigos, no servidor de licenças (SAS), dos produtos de serviço que o acesso às telas trata à parte.
 */
public class SASUtil {
	public static final String ORDEM_DE_SERVICO_W = "0101";
	public static final String CONTROLE_DE_CONTRATOS_W = "0102";
	public static final String CONTROLE_DE_SERVICOS_OS_W = "0103";
}
