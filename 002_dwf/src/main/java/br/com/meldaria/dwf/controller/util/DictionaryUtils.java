package br.com.meldaria.dwf.controller.util;

/**
 * Utilidades do dicionário de dados.
 */
public class DictionaryUtils {

	/**
	 * Recarrega as tabelas nativas depois que um módulo externo se registra. Neste programa não há lista de
	 * tabelas nativas guardada em memória: o dicionário é lido da base a cada uso, então não há o que recarregar.
	 */
	public static void restartNativeTables() {
	}
}
