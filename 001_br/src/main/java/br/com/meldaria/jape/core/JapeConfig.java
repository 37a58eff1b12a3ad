package br.com.meldaria.jape.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * Configurações da persistência: arquivo mge-db.properties do classpath, cada chave sobreposta pela
 * propriedade de sistema (-D) de mesmo nome.
 */
public class JapeConfig {
	private static Properties arquivo;

	public static String get(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = getArquivo().getProperty(key);
		}
		return value == null ? defaultValue : value;
	}

	private static synchronized Properties getArquivo() {
		if (arquivo == null) {
			Properties props = new Properties();
			try (InputStream in = JapeConfig.class.getClassLoader().getResourceAsStream("mge-db.properties")) {
				if (in != null) {
					props.load(in);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Erro ao ler mge-db.properties", e);
			}
			arquivo = props;
		}
		return arquivo;
	}
}
