package br.com.meldaria.dwf.controller.servlet.module;

/**
 * Ouvintes de persistência (ExternalListerner) que um módulo externo liga às entidades, embrulhados por
 * AddonListenerWrapper. O Jape deste programa não dispara eventos de persistência (PersistenceEventListener não
 * tem métodos), então não há onde ligá-los: init e stop não têm efeito.
 */
public class ExternalListernerManager {

	public static void init(String ctx) {
	}

	public static void stop(String ctx) {
	}
}
