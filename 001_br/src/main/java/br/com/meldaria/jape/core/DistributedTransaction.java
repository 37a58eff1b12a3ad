/*
 * Keeps one transaction id per thread in a ThreadLocal. Binding the same id again is allowed, but
 * a different id throws until unbind clears the current one.
 */
package br.com.meldaria.jape.core;

/**
 * Liga a thread corrente a uma transação distribuída identificada (cabeçalho XDistributedTx).
 */
public class DistributedTransaction {
	private static final ThreadLocal<String> corrente = new ThreadLocal<String>();

	public static void bindTo(String id) {
		String atual = corrente.get();
		if (atual != null && !atual.equals(id)) {
			throw new IllegalStateException("Thread já ligada à transação distribuída " + atual);
		}
		corrente.set(id);
	}

	/**
	 * Clears the binding when nothing is bound or when the id matches, while unbinding with
	 * another id throws and keeps the binding.
	 */
	public static void unbind(String id) {
		String atual = corrente.get();
		if (atual != null && !atual.equals(id)) {
			throw new IllegalStateException("Thread ligada a outra transação distribuída: " + atual);
		}
		corrente.remove();
	}
}
