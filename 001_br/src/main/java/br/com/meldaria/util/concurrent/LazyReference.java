package br.com.meldaria.util.concurrent;

/**
 * Referência criada só no primeiro get(), uma única vez mesmo com várias threads.
 */
public abstract class LazyReference<T> {

	private final Class<T> type;

	private volatile T value;

	public LazyReference(Class<T> type) {
		this.type = type;
	}

	protected abstract T create() throws Exception;

	public T get() {
		T result = value;
		if (result == null) {
			synchronized (this) {
				result = value;
				if (result == null) {
					try {
						result = create();
					} catch (Exception e) {
						throw new IllegalStateException("Erro ao criar " + type.getName(), e);
					}
					value = result;
				}
			}
		}
		return result;
	}
}
