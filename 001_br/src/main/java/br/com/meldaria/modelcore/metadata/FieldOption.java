package br.com.meldaria.modelcore.metadata;

import java.io.Serializable;

/**
 * Opção de um campo do dicionário (TDDOPC): valor gravado e texto mostrado.
 */
public class FieldOption implements Serializable {
	private final String value;
	private final String description;

	public FieldOption(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
