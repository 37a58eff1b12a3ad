/*
 * Checked exception for persistence failures. Besides the standard constructors, throwMe rethrows
 * any Throwable as one of these, copying its message and keeping the original as the cause.
 */
package br.com.meldaria.dwf.model.exception;

/**
 * Exceção que encapsula as demais.
 */
public class DWFPersistenceException extends Exception {

    public DWFPersistenceException() {
	super();
    }

    public DWFPersistenceException(String message, Throwable cause) {
	super(message, cause);
    }

    public DWFPersistenceException(String message) {
	super(message);
    }

    public DWFPersistenceException(Throwable cause) {
	super(cause);
    }

    public static void throwMe(Throwable e) throws DWFPersistenceException {
	DWFPersistenceException pe = new DWFPersistenceException(e.getMessage());
	pe.initCause(e);
	throw pe;
    }
}
