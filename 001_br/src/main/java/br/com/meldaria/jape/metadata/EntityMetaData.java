package br.com.meldaria.jape.metadata;

import java.util.Map;

/**
 * Metadados de uma entidade do dicionário: tabela, campos, chave primária, ligações, campo de apresentação,
 * filtro da instância e campo numerado automaticamente.
 */
public class EntityMetaData {
	private final String name;
	private final EntityObject mainObject;
	private final EntityKey entityKey;
	private final Map<String, EntityReference> references;
	private final String presentationFieldName;
	private final String criteria;
	private final String autoNumberField;

	public EntityMetaData(String name, EntityObject mainObject, EntityKey entityKey, Map<String, EntityReference> references,
			String presentationFieldName, String criteria, String autoNumberField) {
		this.name = name;
		this.mainObject = mainObject;
		this.entityKey = entityKey;
		this.references = references;
		this.presentationFieldName = presentationFieldName;
		this.criteria = criteria;
		this.autoNumberField = autoNumberField;
	}

	public String getName() {
		return name;
	}

	/**
	 * Nome do objeto principal: a tabela da entidade.
	 */
	public String getMainObject() {
		return mainObject.getName();
	}

	public EntityObject getEntityObject(String objectName) {
		return mainObject.getName().equalsIgnoreCase(objectName) ? mainObject : null;
	}

	public EntityKey getEntityKey() {
		return entityKey;
	}

	/**
	 * Ligação com a entidade de nome targetEntity, ou null.
	 */
	public EntityReference getEntityReference(String targetEntity) {
		return references.get(targetEntity);
	}

	public String getPresentationFieldName() {
		return presentationFieldName;
	}

	public String getCriteria() {
		return criteria;
	}

	public String getAutoNumberField() {
		return autoNumberField;
	}
}
