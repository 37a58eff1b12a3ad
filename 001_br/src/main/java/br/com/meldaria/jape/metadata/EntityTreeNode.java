/*
 * Builds a tree of described nodes, each with a path and a user object of any type. A node's leaf
 * flag is fixed when it is built and does not depend on how many children it gets.
 */
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Nó da árvore de campos navegáveis de uma entidade: entidades ligadas são ramos, campos são folhas.
 */
public class EntityTreeNode {
	private final String description;
	private final String path;
	private final Object userObject;
	private EntityTreeNode parent;
	private final List<EntityTreeNode> children = new ArrayList<EntityTreeNode>();
	private final boolean leaf;

	public EntityTreeNode(String description, String path, Object userObject, boolean leaf) {
		this.description = description;
		this.path = path;
		this.userObject = userObject;
		this.leaf = leaf;
	}

	/**
	 * Children are linked only here, and this also sets the child's parent, so getParent stays
	 * null for a node that was never added.
	 */
	public void addChild(EntityTreeNode child) {
		child.parent = this;
		children.add(child);
	}

	public EntityTreeNode getParent() {
		return parent;
	}

	public List<EntityTreeNode> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public String getDescription() {
		return description;
	}

	public String getPath() {
		return path;
	}

	public Object getUserObject() {
		return userObject;
	}
}
