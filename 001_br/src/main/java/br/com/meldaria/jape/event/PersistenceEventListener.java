package br.com.meldaria.jape.event;

/**
 * Ouvinte de eventos de persistência de uma entidade (beforeInsert, afterUpdate...), chamado por nome de método.
 */
public interface PersistenceEventListener {
}
