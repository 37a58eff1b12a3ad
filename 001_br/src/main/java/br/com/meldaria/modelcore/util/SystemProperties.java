package br.com.meldaria.modelcore.util;

/**
 * Propriedades do servidor (versao, data...), dadas como propriedades de sistema (-Dchave=valor).
 */
public class SystemProperties {

	public static String asString(String chave) {
		return System.getProperty(chave);
	}

	public static boolean asBoolean(String chave) {
		return Boolean.parseBoolean(System.getProperty(chave));
	}
}
