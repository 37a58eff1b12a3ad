package br.com.meldaria.mge.table.client;

/**
 * Printing of a table handed to another class, named by the table definition (attribute external-print).
 */
public interface ExternalPrint {
}
