package br.com.meldaria.parameter.client;

import br.com.meldaria.parameter.xml.ParameterElement;

/**
 * Um parâmetro do sistema como o descritor o declara, com o seu valor corrente.
 */
public class ParameterDescriptor {
	private final ParameterElement parameterElement;
	private final Object currentValue;

	public ParameterDescriptor(ParameterElement parameterElement, Object currentValue) {
		this.parameterElement = parameterElement;
		this.currentValue = currentValue;
	}

	public ParameterElement getParameterElement() {
		return parameterElement;
	}

	/**
	 * Valor no tipo do parâmetro: BigDecimal (inteiro, número), String (texto), Timestamp (data) ou Boolean (lógico).
	 */
	public Object getCurrentValue() {
		return currentValue;
	}
}
