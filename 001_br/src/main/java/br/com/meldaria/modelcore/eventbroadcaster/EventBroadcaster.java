package br.com.meldaria.modelcore.eventbroadcaster;

/**
 * Difusor de eventos do núcleo (ex.: "MODIFIED" quando um módulo registra seu classloader). Neste programa
 * nenhuma parte se inscreve para ouvir eventos, então fireEvent não tem a quem entregar.
 */
public class EventBroadcaster {
	private static final EventBroadcaster singleton = new EventBroadcaster();

	public static EventBroadcaster getSingleton() {
		return singleton;
	}

	public void fireEvent(String evento, Object dados) {
	}
}
