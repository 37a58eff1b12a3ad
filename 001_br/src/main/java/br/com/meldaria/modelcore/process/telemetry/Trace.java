package br.com.meldaria.modelcore.process.telemetry;

import org.apache.log4j.Logger;

/**
 * Rastro de uma sessão de trabalho da thread (serviço, recurso e aplicação): ao fim sua duração vai ao log
 * (DEBUG).
 */
public class Trace {
	private static final Logger log = Logger.getLogger(Trace.class);
	private static final ThreadLocal<Object[]> sessao = new ThreadLocal<Object[]>();

	public static void initSession(String serviceName, String resourceID, String application) {
		sessao.set(new Object[] { serviceName, resourceID, application, Long.valueOf(System.currentTimeMillis()) });
	}

	public static void endSession() {
		Object[] s = sessao.get();
		sessao.remove();
		if (s != null && log.isDebugEnabled()) {
			log.debug("servico=" + s[0] + " recurso=" + s[1] + " aplicacao=" + s[2] + " " + (System.currentTimeMillis() - (Long) s[3]) + "ms");
		}
	}
}
