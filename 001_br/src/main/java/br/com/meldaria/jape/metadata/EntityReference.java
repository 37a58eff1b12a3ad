package br.com.meldaria.jape.metadata;

import java.util.List;

/**
 * Ligação de uma entidade com outra (TDDLIG): entidade de destino, critério e pares de campos.
 */
public class EntityReference {
	private final String targetEntity;
	private final String criteria;
	private final List<ReferenceLink> members;

	public EntityReference(String targetEntity, String criteria, List<ReferenceLink> members) {
		this.targetEntity = targetEntity;
		this.criteria = criteria;
		this.members = members;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public String getCriteria() {
		return criteria;
	}

	public List<ReferenceLink> getMembers() {
		return members;
	}
}
