package br.com.meldaria.jape.event;

/**
 * Proxy de um PersistenceEventListener: informa a classe do ouvinte que ele encapsula.
 */
public interface PersistenceEventListenerProxy {
	Class getDelegatedClass();
}
