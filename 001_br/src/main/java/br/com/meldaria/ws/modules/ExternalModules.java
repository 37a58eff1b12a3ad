package br.com.meldaria.ws.modules;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registro dos módulos externos (extensões) iniciados; a chave de aplicação de uma extensão é o seu contexto.
 */
public class ExternalModules {
	private static final Set<String> extensoes = ConcurrentHashMap.newKeySet();

	public static void registryExtension(String ctx) {
		extensoes.add(ctx);
	}

	public static void unregistryExtension(String ctx) {
		extensoes.remove(ctx);
	}

	/** Chave de aplicação da extensão do contexto, ou null se o contexto não é de uma extensão registrada. */
	public static String getAppkey(String ctx) {
		return ctx != null && extensoes.contains(ctx) ? ctx : null;
	}
}
