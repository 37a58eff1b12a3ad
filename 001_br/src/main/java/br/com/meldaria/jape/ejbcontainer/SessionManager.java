package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.core.JapeConfig;

/**
 * Configuração das sessões de serviço.
 */
public class SessionManager {

	/**
	 * Tempo limite padrão das transações (segundos): configuração mge.tx.timeout, 0 = sem limite.
	 */
	public static class Timeout {
		private static final Timeout instance = new Timeout();

		public static Timeout getInstance() {
			return instance;
		}

		public int getTransactionTimeout() {
			return Integer.parseInt(JapeConfig.get("mge.tx.timeout", "0").trim());
		}
	}
}
