package br.com.meldaria.jape.metadata;

/**
 * Par de campos de uma ligação entre entidades (TDDLGC): campo de origem e campo de destino.
 */
public class ReferenceLink {
	private final String sourceField;
	private final String targetField;

	public ReferenceLink(String sourceField, String targetField) {
		this.sourceField = sourceField;
		this.targetField = targetField;
	}

	public String getSourceField() {
		return sourceField;
	}

	public String getTargetField() {
		return targetField;
	}
}
