package br.com.meldaria.modelcore.util;

/**
 * Estado de um campo do painel de contexto de uma tela: o último valor dado e se está habilitado.
 */
public class ContextFieldState implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final Object lastValue;
	private final boolean enabled;

	public ContextFieldState(Object lastValue, boolean enabled) {
		this.lastValue = lastValue;
		this.enabled = enabled;
	}

	public Object getLastValue() {
		return lastValue;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
