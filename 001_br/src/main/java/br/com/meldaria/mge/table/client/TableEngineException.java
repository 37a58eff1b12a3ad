package br.com.meldaria.mge.table.client;

/**
 * Failure of the grid engine.
 */
public class TableEngineException extends Exception {

	public TableEngineException(String message) {
		super(message);
	}

	public TableEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Rethrows e as a TableEngineException, unchanged when it already is one.
	 */
	public static void throwMe(Exception e) throws TableEngineException {
		if (e instanceof TableEngineException) {
			throw (TableEngineException) e;
		}
		throw new TableEngineException(e.getMessage(), e);
	}
}
