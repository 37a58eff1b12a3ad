package br.com.meldaria.sms.client;

import br.com.meldaria.modelcore.senders.SMSSender;

/**
 * Stand-in for the client of the SMS server (a service that owns the modem, reached by host:port), which is
 * not here. open only remembers the server; each message goes to the same file as the modem stand-in
 * (SMSSender: setting "sms.pasta"), marked with the server's address.
 */
public class SMSClient {
	private static SMSClient current;

	private final String servidor;

	private SMSClient(String servidor) {
		this.servidor = servidor;
	}

	public static synchronized void open(String ip, int porta) {
		current = new SMSClient(ip + ":" + porta);
	}

	/**
	 * The client of the last open, or null after close.
	 */
	public static synchronized SMSClient getCurrent() {
		return current;
	}

	public boolean send(String celular, String mensagem) {
		return SMSSender.registra("servidor " + servidor, celular, mensagem);
	}

	public void close() {
		synchronized (SMSClient.class) {
			if (current == this) {
				current = null;
			}
		}
	}
}
