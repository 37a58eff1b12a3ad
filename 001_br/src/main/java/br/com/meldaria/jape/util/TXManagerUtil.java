package br.com.meldaria.jape.util;

/**
 * Gerente de transações da thread: guarda o tempo limite (segundos, 0 = sem limite) aplicado aos comandos SQL.
 */
public class TXManagerUtil {
	private static final TXManagerUtil instance = new TXManagerUtil();
	private static final ThreadLocal<Integer> timeout = ThreadLocal.withInitial(() -> 0);

	public static TXManagerUtil lookup() {
		return instance;
	}

	public void setTransactionTimeout(int seconds) {
		timeout.set(seconds);
	}

	public int getTransactionTimeout() {
		return timeout.get();
	}
}
