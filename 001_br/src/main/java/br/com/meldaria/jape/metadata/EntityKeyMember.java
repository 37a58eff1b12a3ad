package br.com.meldaria.jape.metadata;

/**
 * Campo que compõe a chave primária de uma entidade.
 */
public class EntityKeyMember {
	private final String fieldName;

	public EntityKeyMember(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
