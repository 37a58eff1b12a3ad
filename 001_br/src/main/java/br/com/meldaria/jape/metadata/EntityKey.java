package br.com.meldaria.jape.metadata;

import java.util.List;

/**
 * Chave primária de uma entidade: os seus campos na ordem da chave.
 */
public class EntityKey {
	private final List<EntityKeyMember> members;

	public EntityKey(List<EntityKeyMember> members) {
		this.members = members;
	}

	public List<EntityKeyMember> getMembers() {
		return members;
	}
}
