/*
 * Unchecked exception, with or without a message, thrown when a scale reading cannot be processed.
 */
package br.com.meldaria.balancas.exception;

public class BalancaException extends RuntimeException {
    public BalancaException() {
        super();
    }
    public BalancaException(String message) {
        super(message);
    }
}
