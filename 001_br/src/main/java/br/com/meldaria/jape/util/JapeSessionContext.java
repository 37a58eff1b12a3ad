package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Valores de contexto com nome (usuario_logado, emp_usu_logado...) da thread corrente.
 */
public class JapeSessionContext {
	private static final ThreadLocal<Map<String, Object>> contexto = ThreadLocal.withInitial(HashMap::new);

	public static void putProperty(String name, Object value) {
		contexto.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return contexto.get().get(name);
	}
}
