/*
 * Builds a navigable view of an entity field tree for a field picker. The current node's ancestors
 * become breadcrumb links and its children become anchor elements, with leaves linking to
 * loadField. The constructor and rebuildAll set the current node and rebuild path and content.
 * getDataToReturn packs these with hasLast into the map returned by every navigation method. find
 * collects matching leaves into a NavigatorFieldsFilter, positionRow moves its selection, and each
 * move reopens the page of the selected node's parent so that matches are flagged in the content.
 */
package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.metadata.EntityTreeNode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvailableFieldsBean implements Serializable {
	private ArrayList<Element> content;
	private ArrayList<Element> path;
	private EntityTreeNode entityTreeNode;
	/**
	 * Assigned only in the constructor, so buildRootNode and find always start from the node the
	 * bean was created with, even if that node has a parent.
	 */
	private EntityTreeNode entityTreeRoot;
	private Map dataToReturn;
	/**
	 * True when the current node has a parent, meaning getLast can go up one level.
	 */
	private boolean hasLast;
	/**
	 * Number of ancestors pushed during the latest path build; rebuildAll resets it to zero before
	 * rebuilding.
	 */
	private int countParents;
	/**
	 * Once find has been called this stays true for the bean's lifetime, so every later
	 * getDataToReturn also reports the match count and the selected position.
	 */
	private boolean findingNode;
	private NavigatorFieldsFilter navigatorFields;

	public AvailableFieldsBean(final EntityTreeNode entityTreeNode) throws CommandException {
		this.entityTreeNode = entityTreeNode;
		this.entityTreeRoot = entityTreeNode;
		this.hasLast = (entityTreeNode.getParent() != null);
		this.content = new ArrayList<Element>();
		this.dataToReturn = new HashMap();
		this.path = new ArrayList<Element>();
		this.navigatorFields = new NavigatorFieldsFilter();
		this.countParents = 0;
		this.findingNode = false;
		buildPath();
		buildContent();
	}

	/**
	 * Writes into the same map instance until rebuildAll replaces it, so keys added by earlier
	 * calls survive repeated calls.
	 */
	public Map getDataToReturn() {
		dataToReturn.put("path", this.path);
		dataToReturn.put("hasLast", new Boolean(this.hasLast));
		dataToReturn.put("content", this.content);

		if (findingNode) {
			dataToReturn.put("numberFoundedNode", new BigDecimal(this.navigatorFields.getNumberNodes()));
			dataToReturn.put("numberSelectedNode", new BigDecimal(this.navigatorFields.getPositionNodeSelected()));
		}

		return this.dataToReturn;
	}

	/**
	 * Moves up one level; at a node without a parent it throws CommandException.
	 */
	public Map getLast() throws CommandException {
		if (this.entityTreeNode.getParent() != null) {
			rebuildAll(this.entityTreeNode.getParent());
		} else {
			throw new CommandException("N\u00e3o \u00e9 poss\u00edvel voltar!");
		}
		
		return getDataToReturn();
	}

	public Map buildRootNode() throws CommandException {
		if (this.entityTreeRoot != null) {
			rebuildAll(this.entityTreeRoot);
		} else {
			throw new CommandException("N\u00e3o \u00e9 poss\u00edvel carregar \u00e1rvore de campos!");
		}
		
		return getDataToReturn();
	}

	/**
	 * Clears earlier matches, searches from the root, then opens the page holding the selected
	 * match. If the selection is null, viewPathNode shows the root page.
	 */
	public Map find(final String criteria) throws CommandException {
		this.findingNode = true;
		this.navigatorFields.cleanFoundedNodes();
		findNode(this.entityTreeRoot, criteria);

		return viewPathNode(this.navigatorFields.getNodeSelected());
	}

	/**
	 * Only leaves are tested against the criteria; inner nodes are just descended into. The search
	 * is depth-first in child order, so matches are added in that order.
	 */
	public void findNode(final EntityTreeNode parentNode, final String criteria) {
		for (Iterator ite = parentNode.getChildren().iterator(); ite.hasNext();) {
			EntityTreeNode node = (EntityTreeNode) ite.next();

			if (node.isLeaf()) {
				if (findDescription(node.getDescription(), criteria)) {
					this.navigatorFields.addFoundedNode(node);
				}
			} else {
				findNode(node, criteria);
			}
		}
	}

	/**
	 * The path must belong to the root or a non-leaf descendant of it.
	 */
	public Map openPage(final String path) throws CommandException {
		EntityTreeNode node = getEntityTreeNodeByPath(this.entityTreeRoot, path);

		if (node == null) {
			throw new CommandException("N\u00e3o \u00e9 poss\u00edvel abrir a p\u00e1gina!");
		}

		rebuildAll(node);
		
		return getDataToReturn();
	}

	/**
	 * Any direction other than up or down (case-insensitive), including null, returns the current
	 * data without moving.
	 */
	public Map positionRow(final String direction) throws CommandException {
		if ("up".equalsIgnoreCase(direction)) {
			return positionRowUp();
		} else if ("down".equalsIgnoreCase(direction)) {
			return positionRowDown();
		}
		
		return getDataToReturn();
	}

	public Map positionRowDown() throws CommandException {
		return viewPathNode(this.navigatorFields.next());
	}

	public Map positionRowUp() throws CommandException {
		return viewPathNode(this.navigatorFields.previous());
	}

	/**
	 * Shows the parent's page, so the node itself appears in the content. A parent without a path,
	 * or a null node, falls back to the root page.
	 */
	public Map viewPathNode(final EntityTreeNode node) throws CommandException {
		if ((node != null) && (node.getParent() != null)) {
			if (node.getParent().getPath() != null) {
				return openPage(node.getParent().getPath());
			} else {
				return buildRootNode();
			}
		} else {
			return buildRootNode();
		}
	}

	/**
	 * The start node can match on its own path. Among children, leaves are skipped and inner nodes
	 * are compared by path and then searched recursively, so the first match in depth-first order
	 * wins.
	 */
	private EntityTreeNode getEntityTreeNodeByPath(final EntityTreeNode entityTreeNode, final String path) {
		if (entityTreeNode.getPath() != null && entityTreeNode.getPath().equals(path)) {
			return entityTreeNode;
		}
		for (Iterator ite = entityTreeNode.getChildren().iterator(); ite.hasNext();) {
			EntityTreeNode node = (EntityTreeNode) ite.next();

			if (!node.isLeaf()) {
				if (node.getPath().equals(path)) {
					return node;
				} else {
					EntityTreeNode nodeFounded = getEntityTreeNodeByPath(node, path);

					if (nodeFounded != null) {
						return nodeFounded;
					}
				}
			}
		}

		return null;
	}

	private void buildContent() {
		for (Iterator ite = this.entityTreeNode.getChildren().iterator(); ite.hasNext();) {
			EntityTreeNode node = (EntityTreeNode) ite.next();

			Element item = new Element("a");

			// Matches are marked: the selected one gets nodeSelected, and the others get
			// nodeFounded.
			if (navigatorFields.isExist(node)) {
				if (navigatorFields.isSelected(node)) {
					item.setAttribute("nodeSelected", "true");
				} else {
					item.setAttribute("nodeFounded", "true");
				}
			}

			if (node.isLeaf()) {
				// A leaf's user object is cast to Map and its "tipo" entry becomes the third
				// argument. For example, description Nome, path a.b and tipo S give
				// javascript:loadField('Nome', 'a.b', 'S').
				item.setAttribute("href", new StringBuilder("javascript:loadField('").append(node.getDescription()).append("', '").append(node.getPath()).append("', '").append(((Map) node.getUserObject()).get("tipo")).append("')").toString());
				item.setAttribute("leaf", "true");

				item.addContent(node.getDescription());
			} else {
				item.setAttribute("href", new StringBuilder("javascript:filter.openPage('").append(node.getPath()).append("');").toString());
				item.setAttribute("leaf", "false");

				item.addContent(node.getDescription());
			}

			this.content.add(item);
		}
	}

	/**
	 * An ancestor that has a parent links to navigatePage with its path, while the topmost
	 * ancestor links to openRoot. A null node throws CommandException.
	 */
	private Element buildLinkToPage(final EntityTreeNode entityTreeNode) throws CommandException {
		Element link = new Element("a");

		if (entityTreeNode != null) {
			if (entityTreeNode.getParent() != null) {
				link.setAttribute("href", new StringBuilder("javascript:filter.navigatePage('").append(entityTreeNode.getPath()).append("');").toString());
			} else {
				link.setAttribute("href", "javascript:filter.openRoot();");
			}

			link.addContent(entityTreeNode.getDescription());
		} else {
			throw new CommandException("N\u00e3o \u00e9 poss\u00edvel criar o link da path!");
		}

		return link;
	}

	/**
	 * Ancestors are pushed from the parent upward, so popping yields them root first, and the
	 * current node is appended last as a plain span. Example: for C under B under root A, the path
	 * is link A (openRoot), link B (navigatePage), span C.
	 */
	private void buildPath() throws CommandException {
		Stack pathStack = new Stack();

		pushEntityTreeNodeToPath(pathStack, this.entityTreeNode);

		while (!pathStack.isEmpty()) {
			try {
				this.path.add(buildLinkToPage((EntityTreeNode) pathStack.pop()));
			} catch (Exception e) {
				// Any failure while building a link is wrapped as the cause of a new
				// CommandException.
				CommandException commandException = new CommandException();
				commandException.initCause(e);

				throw commandException;
			}
		}

		this.path.add(new Element("span").addContent(this.entityTreeNode.getDescription()));
	}

	/**
	 * The criteria is quoted and wrapped as ".*criteria.*", so it matches anywhere in the
	 * description, ignores case, and its regex characters match literally. A null criteria matches
	 * nothing.
	 */
	private boolean findDescription(final String description, final String criteria) {
		if (criteria != null) {
			StringBuffer regex = new StringBuffer(".*");

			regex.append(Pattern.quote(criteria));
			regex.append(".*");

			// DOTALL lets .* cross line breaks. Example: the criteria a.b becomes .*\Qa.b\E.*,
			// which matches XA.BY but not axb.
			final Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			final Matcher matcher = pattern.matcher(description);

			return matcher.matches();
		}

		return false;
	}

	private void pushEntityTreeNodeToPath(final Stack pathStack, final EntityTreeNode entityTreeNode) {
		if (entityTreeNode.getParent() != null) {
			pathStack.push(entityTreeNode.getParent());
			this.countParents++;

			pushEntityTreeNodeToPath(pathStack, entityTreeNode.getParent());
		}
	}

	/**
	 * Resets everything tied to the current node but leaves navigatorFields and findingNode, so
	 * search results and the selection survive navigation.
	 */
	private void rebuildAll(final EntityTreeNode entityTreeNode) throws CommandException {
		this.entityTreeNode = entityTreeNode;
		this.hasLast = (entityTreeNode.getParent() != null);
		this.content = new ArrayList<Element>();
		this.dataToReturn = new HashMap();
		this.path = new ArrayList<Element>();
		this.countParents = 0;

		buildPath();
		buildContent();
	}
}
