package br.com.meldaria.jape.metadata;

import java.util.Map;

/**
 * Objeto (tabela) de uma entidade com os seus campos por nome.
 */
public class EntityObject {
	private final String name;
	private final Map<String, EntityField> fields;

	public EntityObject(String name, Map<String, EntityField> fields) {
		this.name = name;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public EntityField getField(String name) {
		return fields.get(name);
	}

	public Map<String, EntityField> getFields() {
		return fields;
	}
}
