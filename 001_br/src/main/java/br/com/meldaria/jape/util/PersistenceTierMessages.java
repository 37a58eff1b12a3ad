package br.com.meldaria.jape.util;

/**
 * Mensagens da camada de persistência devolvidas junto com o resultado de um serviço.
 */
public class PersistenceTierMessages {

	public static class Message {
		private String message;

		public Message(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
}
