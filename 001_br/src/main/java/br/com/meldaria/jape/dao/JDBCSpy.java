package br.com.meldaria.jape.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor de SQL: enquanto um MonitorInfo está registrado na thread, cada comando preparado é anotado nele.
 */
public class JDBCSpy {
	private static final ThreadLocal<MonitorInfo> monitor = new ThreadLocal<MonitorInfo>();

	public static void registryMonitor(MonitorInfo mi) {
		monitor.set(mi);
	}

	public static void clearCtx() {
		monitor.remove();
	}

	static void log(String sql) {
		MonitorInfo mi = monitor.get();
		if (mi != null) {
			mi.add(sql);
		}
	}

	/**
	 * Comandos SQL anotados de uma sessão monitorada.
	 */
	public static class MonitorInfo implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final List<String> statements = new ArrayList<String>();

		synchronized void add(String sql) {
			statements.add(sql);
		}

		public synchronized List<String> getStatements() {
			return new ArrayList<String>(statements);
		}
	}
}
