package br.com.meldaria.modelcore.monitoring;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Registro da operação de cada thread (pedido HTTP, job...): identificador, tipo, início e propriedades;
 * ao fim ela é escrita no log (DEBUG) com sua duração.
 */
public class SnkFlightRecorder {
	private static final SnkFlightRecorder singleton = new SnkFlightRecorder();
	private static final Logger log = Logger.getLogger(SnkFlightRecorder.class);
	private final ThreadLocal<Operacao> operacao = new ThreadLocal<Operacao>();

	public static SnkFlightRecorder getSingleton() {
		return singleton;
	}

	public void registryThread(String id, String tipo) {
		operacao.set(new Operacao(id, tipo));
	}

	/**
	 * Pares nome, valor somados à operação da thread.
	 */
	public void addOperationProperty(Object... pares) {
		Operacao op = operacao.get();
		for (int i = 0; op != null && i + 1 < pares.length; i += 2) {
			op.propriedades.put(String.valueOf(pares[i]), pares[i + 1]);
		}
	}

	public void unregistryThread() {
		Operacao op = operacao.get();
		operacao.remove();
		if (op != null && log.isDebugEnabled()) {
			log.debug(op.tipo + " " + op.id + " " + (System.currentTimeMillis() - op.inicio) + "ms " + op.propriedades);
		}
	}

	private static class Operacao {
		final String id;
		final String tipo;
		final long inicio = System.currentTimeMillis();
		final Map<String, Object> propriedades = new LinkedHashMap<String, Object>();

		Operacao(String id, String tipo) {
			this.id = id;
			this.tipo = tipo;
		}
	}
}
