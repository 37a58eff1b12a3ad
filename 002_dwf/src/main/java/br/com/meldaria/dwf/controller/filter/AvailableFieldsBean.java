/*
 * Serializable view state for browsing an entity field tree one level at a time. The current node
 * drives two lists of Element anchors: path, a breadcrumb from the root down to the current node's
 * parent that ends with a span holding the current description, and content, one anchor per child.
 * Leaf children link to loadField, and inner children link to filter.openPage. Each navigation
 * method (getLast, buildRootNode, openPage, find, positionRow) goes through rebuildAll to switch
 * the current node and rebuild both lists, then getDataToReturn packs them into a map. A search
 * collects matching leaves in NavigatorFieldsFilter; moving to the next or previous hit reopens
 * the level that contains the selected hit, and buildContent marks found and selected nodes.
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

	private ArrayList content;

	private ArrayList path;

	/**
	 * This is the node whose children are listed now, and rebuildAll replaces it on every
	 * navigation step.
	 */
	private EntityTreeNode entityTreeNode;

	/**
	 * Fixed at construction to the node passed in, which may itself have a parent; searches and
	 * returns to the root start here.
	 */
	private EntityTreeNode entityTreeRoot;

	private Map dataToReturn;

	private NavigatorFieldsFilter navigatorFields;

	/**
	 * Set by find and never reset, so after any search every response also carries the hit count
	 * and the position of the selected hit.
	 */
	private boolean findingNode;
	
	private boolean hasLast;

	private int countParents;

	public AvailableFieldsBean(EntityTreeNode entityTreeNode) throws CommandException {

		super();
		this.entityTreeNode = entityTreeNode;
		this.entityTreeRoot = entityTreeNode;
		// True when a step back through getLast is possible.
		this.hasLast = (entityTreeNode.getParent() != null);
		this.content = new ArrayList();
		this.dataToReturn = new HashMap();
		this.path = new ArrayList();
		this.navigatorFields = new NavigatorFieldsFilter();
		this.countParents = 0;
		this.findingNode = false;

		buildPath();
		buildContent();
	}

	/**
	 * Adds entries to the current dataToReturn map each time, and rebuildAll swaps in a new map on
	 * every navigation step.
	 */
	public Map getDataToReturn() {

		dataToReturn.put("path", path);
		dataToReturn.put("hasLast", new Boolean(this.hasLast));
		dataToReturn.put("content", content);

		if (findingNode) {
			dataToReturn.put("numberFoundedNode", new BigDecimal(navigatorFields.getNumberNodes()));
			dataToReturn.put("numberSelectedNode", new BigDecimal(navigatorFields.getPositionNodeSelected()));
		}

		return dataToReturn;
	}

	/**
	 * Moves one level up to the parent; at the top level it throws instead.
	 */
	public Map getLast() throws CommandException{
		
		if(entityTreeNode.getParent() != null){
			rebuildAll(entityTreeNode.getParent());
			return getDataToReturn();
		}
		
		throw new CommandException("Não é possível voltar!");
	}

	public Map buildRootNode() throws CommandException {

		if(this.entityTreeRoot != null){
			rebuildAll(this.entityTreeRoot);
			return getDataToReturn();
		}
		throw new CommandException("Não é possível carregar árvore de campos!");
	}

	public Map find(String criteria) throws CommandException{

		findingNode = true;
		// Earlier hits are discarded before a new search, then the level holding the selected hit
		// is shown; if no node is selected, viewPathNode falls back to the root view.
		navigatorFields.cleanFoundedNodes();
		findNode(entityTreeRoot, criteria);
		return viewPathNode(navigatorFields.getNodeSelected());
	}

	/**
	 * Depth-first in child order: only leaves are tested against the criteria, and inner nodes are
	 * searched into but never matched themselves.
	 */
	public void findNode(EntityTreeNode parentNode, String criteria) {

		Iterator ite = parentNode.getChildren().iterator();
		while (ite.hasNext()) {
			EntityTreeNode node = (EntityTreeNode) ite.next();
			if (node.isLeaf()) {
				if (findDescription(node.getDescription(), criteria)) {
					navigatorFields.addFoundedNode(node);
				}
			} else {
				findNode(node, criteria);
			}
		}
	}

	public Map openPage(String path) throws CommandException {

		// The path must equal a node path exactly, and a null result is turned into a
		// CommandException.
		EntityTreeNode node = getEntityTreeNodeByPath(this.entityTreeRoot, path);
		if (node == null) {
			throw new CommandException("N\u00e3o \u00e9 poss\u00edvel abrir a p\u00e1gina!");
		}
		rebuildAll(node);
		return getDataToReturn();
	}

	public Map positionRow(String direction) throws CommandException {

		// Case-insensitive; any other value, including null, returns the current data without
		// moving.
		if ("up".equalsIgnoreCase(direction)) {
			return this.positionRowUp();
		} else if ("down".equalsIgnoreCase(direction)) {
			return this.positionRowDown();
		}
		return getDataToReturn();
	}

	public Map positionRowDown() throws CommandException {

		return viewPathNode(navigatorFields.next());
	}

	public Map positionRowUp() throws CommandException {

		return viewPathNode(navigatorFields.previous());
	}

	public Map viewPathNode(EntityTreeNode node) throws CommandException {

		// Shows the level that contains the node by opening its parent's path; a null node, a node
		// with no parent, or a parent with no path all lead to the root view.
		if (node != null && node.getParent() != null) {
			if (node.getParent().getPath() != null) {
				return openPage(node.getParent().getPath());
			}
			return buildRootNode();
		}
		return buildRootNode();
	}

	/**
	 * Depth-first over inner nodes only, in child order; returns the first path match or null. The
	 * starting node is compared first when it has a path.
	 */
	private EntityTreeNode getEntityTreeNodeByPath(EntityTreeNode entityTreeNode, String path) {

		if (entityTreeNode.getPath() != null && entityTreeNode.getPath().equals(path)) {
			return entityTreeNode;
		}
		Iterator ite = entityTreeNode.getChildren().iterator();
		EntityTreeNode node;
		EntityTreeNode nodeFounded;
		while (ite.hasNext()) {
			node = (EntityTreeNode) ite.next();
			if (!node.isLeaf()) {
				if (node.getPath().equals(path)) {
					return node;
				}
				nodeFounded = getEntityTreeNodeByPath(node, path);
				if (nodeFounded != null) {
					return nodeFounded;
				}
			}
		}
		return null;
	}

	private void buildContent() {

		Iterator ite = entityTreeNode.getChildren().iterator();
		EntityTreeNode node;
		while (ite.hasNext()) {

			node = (EntityTreeNode) ite.next();
			Element anchor = new Element("a");

			// A node in the search results is marked nodeSelected if it is the current hit and
			// nodeFounded otherwise.
			if (navigatorFields.isExist(node)) {
				if (navigatorFields.isSelected(node)) {
					anchor.setAttribute("nodeSelected", "true");
				} else {
					anchor.setAttribute("nodeFounded", "true");
				}
			}
			if (node.isLeaf()) {

				// A leaf's user object must be a Map, and its "tipo" entry becomes the third
				// loadField argument after the description and path.
				anchor.setAttribute("href", "javascript:loadField('" + node.getDescription() + "', '" + node.getPath() + "', '"
						+ ((Map) node.getUserObject()).get("tipo") + "')");
				anchor.setAttribute("leaf", "true");
				anchor.addContent(node.getDescription());

			} else {

				anchor.setAttribute("href", "javascript:filter.openPage('" + node.getPath() + "');");
				anchor.setAttribute("leaf", "false");
				anchor.addContent(node.getDescription());
			}
			this.content.add(anchor);
		}
	}

	private Element buildLinkToPage(EntityTreeNode entityTreeNode) throws CommandException {

		Element link = new Element("a");

		if(entityTreeNode != null){
			// A node with no parent links to openRoot, because the root is reached that way rather
			// than by path.
			if (entityTreeNode.getParent() != null) {
				link.setAttribute("href", "javascript:filter.navigatePage('" + entityTreeNode.getPath() + "');");
			} else {
				link.setAttribute("href", "javascript:filter.openRoot();");
			}

			link.addContent(entityTreeNode.getDescription());
			return link;
		}
		
		throw new CommandException("Não é possível criar o link da path!");
	}

	private void buildPath() throws CommandException {

		Stack pathStack = new Stack();
		// Ancestors are pushed nearest first, so the root ends up on top and pops first; for
		// current node C under B under root A, the breadcrumb is A, B, then a span reading C.
		pushEntityTreeNodeToPath(pathStack, entityTreeNode);
		while (!pathStack.isEmpty()) {
			try {
				path.add(buildLinkToPage((EntityTreeNode) pathStack.pop()));
			} catch (Exception e) {
				// Any failure while building a link is rethrown as a CommandException that keeps
				// the original cause.
				CommandException commandException = new CommandException();
				commandException.initCause(e);
				throw commandException;
			}
		}
		path.add(new Element("span").addContent(entityTreeNode.getDescription()));
	}

	private boolean findDescription(String description, String criteria) {

		if (criteria != null) {
			// The quoted criteria sit between two wildcards, so the regex metacharacters in them
			// are literal and a match can occur anywhere; for example, "nome" matches "Nome do
			// Parceiro" ignoring case, and DOTALL lets the wildcards cross line breaks.
			StringBuffer regex = new StringBuffer(".*");
			regex.append(Pattern.quote(criteria));
			regex.append(".*");

			Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher matcher = pattern.matcher(description);
			return matcher.matches();
		}
		// A null criteria matches nothing.
		return false;
	}

	private void pushEntityTreeNodeToPath(Stack pathStack, EntityTreeNode entityTreeNode) {

		if (entityTreeNode.getParent() != null) {
			pathStack.push(entityTreeNode.getParent());
			countParents++;
			pushEntityTreeNodeToPath(pathStack, entityTreeNode.getParent());
		}
	}
	
	/**
	 * Resets the view state but not findingNode or navigatorFields, so search marks and counts
	 * survive navigation until the next find.
	 */
	private void rebuildAll(EntityTreeNode entityTreeNode) throws CommandException{
		this.entityTreeNode = entityTreeNode;
		this.hasLast = (entityTreeNode.getParent() != null);
		this.content = new ArrayList();
		this.dataToReturn = new HashMap();
		this.path = new ArrayList();
		this.countParents = 0;
			
		buildPath();
		buildContent();
	}
}
