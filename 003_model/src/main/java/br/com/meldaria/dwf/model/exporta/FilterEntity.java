/*
 * Per-entity export rule: filtra returns true when the object should be written.
 */
package br.com.meldaria.dwf.model.exporta;

public interface FilterEntity {
    public boolean filtra(Object obj);
}
