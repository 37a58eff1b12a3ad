package br.com.meldaria.modelcore;

/**
 * Erro das regras do modelo (fachadas e serviços).
 */
public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/**
	 * Lança a exceção dada como MGEModelException (ela mesma, se já for uma).
	 */
	public static void throwMe(Exception e) throws MGEModelException {
		throw e instanceof MGEModelException ? (MGEModelException) e : new MGEModelException(e);
	}
}
