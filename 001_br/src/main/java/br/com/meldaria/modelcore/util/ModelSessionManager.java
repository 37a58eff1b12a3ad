package br.com.meldaria.modelcore.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dados de modelo de cada autenticação (AuthenticationInfo.getAuthenticationID), guardados enquanto ela vive.
 */
public class ModelSessionManager {
	private static final ModelSessionManager singleton = new ModelSessionManager();
	private final Map<Integer, Map<String, Object>> sessoes = new ConcurrentHashMap<Integer, Map<String, Object>>();

	public static ModelSessionManager getSingleton() {
		return singleton;
	}

	/**
	 * Sessão de modelo da autenticação, criada no primeiro pedido.
	 */
	public Map<String, Object> getSession(Integer authenticationID) {
		return sessoes.computeIfAbsent(authenticationID, id -> new ConcurrentHashMap<String, Object>());
	}

	public void removeSession(Integer authenticationID) {
		sessoes.remove(authenticationID);
	}
}
