/*
 * Drives a paged browser over an entity's field tree for the filter screen. Option "p" 0 builds an
 * AvailableFieldsBean from the EntityTreeNode stored in the session under "availableFieldsFilter"
 * and saves it as "beanAvailableFieldsFilter". Options 1 and 2 reuse that saved bean, so option 0
 * must run first in the session. The bean keeps the current node between requests. Each option
 * moves that node to the parent, a child folder or an ancestor, rebuilds the breadcrumb and
 * content links, and returns them with "hasLast" in one map.
 */
package br.com.meldaria.dwf.view.command;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.command.Command;
import br.com.meldaria.dwf.controller.command.CommandContext;
import br.com.meldaria.dwf.controller.command.CommandResponseImpl;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.metadata.EntityTreeNode;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

/**
 * Mantém, na sessão, o bean que permite a navegação pelos campos disponíveis da entidade.
 */
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class AvailableFieldsFilterCommand implements Command {
	private static final int INIT = 0;
	private static final int LAST_PAGE = 1;
	private static final int OPEN_PAGE = 2;

	public AbstractCommandResponse execute(CommandContext ctx, Map data) throws CommandException {
		AbstractCommandResponse commandResponse = new CommandResponseImpl();
		try {
			int opcao = ((BigDecimal) data.get("p")).intValue();
			// new Boolean(String) is true only for "true", ignoring case; an absent "n" means an
			// absolute path.
			boolean relativo = data.get("n") != null ? new Boolean((String) data.get("n")).booleanValue() : false;
			String path = (String) data.get("path");
			String criteria = (String) data.get("criteria");
			AvailableFieldsBean availableFieldsBean = null;
			switch (opcao) {
				case INIT:
					HttpSession session = ThreadLocalWrapper.getSession();
					availableFieldsBean = new AvailableFieldsBean((EntityTreeNode) session
							.getAttribute("availableFieldsFilter"), criteria);
					session.setAttribute("beanAvailableFieldsFilter", availableFieldsBean);
					commandResponse.addData(availableFieldsBean.getDataToReturn());
					break;
				case LAST_PAGE:
					availableFieldsBean = getAvailableFieldsBeanFromSession();
					if (availableFieldsBean == null) {
						throw new CommandException(
								"Bean de campos disponíveis não inicializado ao executar comando "
										+ opcao + "!");
					}
					commandResponse.addData(availableFieldsBean.getLast());
					break;
				case OPEN_PAGE:
					availableFieldsBean = getAvailableFieldsBeanFromSession();
					if (availableFieldsBean == null) {
						throw new CommandException(
								"Bean de campos disponíveis não inicializado ao executar comando "
										+ opcao + "!");
					}
					commandResponse.addData(availableFieldsBean.openPage(path, relativo));
					break;
				default:
					throw new CommandException("Comando não identificado: \"" + opcao + "\"!");
			}
		} catch (Exception e) {
			CommandException commandException = new CommandException();
			commandException.initCause(e);
			throw commandException;
		}
		return commandResponse;
	}

	private AvailableFieldsBean getAvailableFieldsBeanFromSession() {
		return (AvailableFieldsBean) ThreadLocalWrapper.getSession().getAttribute(
				"beanAvailableFieldsFilter");
	}

	// Holds the navigation state for one session. Each move replaces the node, links and parent
	// count through rebuildAll.
	private class AvailableFieldsBean {
		private ArrayList content;
		private ArrayList path;
		private EntityTreeNode entityTreeNode;
		private Map dataToReturn;
		private String criteria;
		/**
		 * True when the current node has a parent, so the client can offer a "back" step.
		 */
		private boolean hasLast;
		/**
		 * Depth of the current node, counted by pushEntityTreeNodeToPath while buildPath runs; for
		 * example, root R, then A, then current B gives 2.
		 */
		private int countParents;

		public AvailableFieldsBean(EntityTreeNode entityTreeNode, String criteria)
				throws CommandException {
			this.entityTreeNode = entityTreeNode;
			this.criteria = criteria;
			this.hasLast = entityTreeNode.getParent() != null;
			this.content = new ArrayList();
			this.dataToReturn = new HashMap();
			this.path = new ArrayList();
			this.countParents = 0;
			buildPath();
			buildContent();
		}

		/**
		 * Puts the current lists into the map on every call, so the map always reflects the latest
		 * rebuild.
		 */
		public Map getDataToReturn() {
			dataToReturn.put("path", path);
			dataToReturn.put("hasLast", new Boolean(hasLast));
			dataToReturn.put("content", content);
			return dataToReturn;
		}

		/**
		 * At the root there is nowhere to go back to, so the request fails instead of rebuilding.
		 */
		public Map getLast() throws CommandException {
			if (entityTreeNode.getParent() != null) {
				rebuildAll(entityTreeNode.getParent());
				return getDataToReturn();
			}
			throw new CommandException("Não é possível voltar!");
		}

		public Map openPage(String path, boolean relativo) throws CommandException {
			rebuildAll(getEntityTreeNodeByPath(path, relativo));
			return getDataToReturn();
		}

		/**
		 * An absolute path selects a direct child that is a folder (null user object) with that
		 * exact path, or null when none matches. A relative path climbs from the current node, and
		 * that climb changes entityTreeNode before rebuildAll runs.
		 */
		private EntityTreeNode getEntityTreeNodeByPath(String path, boolean relativo) {
			EntityTreeNode node = null;

			if (!relativo) {
				// procura entre os filhos a pasta com o caminho informado
				for (Iterator ite = this.entityTreeNode.getChildren().iterator(); ite.hasNext();) {
					node = (EntityTreeNode) ite.next();
					if (node.getUserObject() == null && node.getPath().equals(path)) {
						return node;
					}
				}
				node = null;
			} else {
				// sobe na árvore até o nível do caminho informado
				for (int i = 0; i < this.countParents - countLevelPath(path); i++) {
					this.entityTreeNode = this.entityTreeNode.getParent();
				}
				node = this.entityTreeNode;
			}
			return node;
		}

		/**
		 * An empty criteria is not null, so it takes the search branch, which matches every child
		 * and only sorts them.
		 */
		private void buildContent() {
			if (this.criteria != null)
				findDescription();
			else
				contentNotFind();
		}

		/**
		 * The root's link restarts the filter through init(); any other node navigates to its own
		 * path.
		 */
		private Element buildLinkToPage(EntityTreeNode entityTreeNode) throws CommandException {
			Element link = new Element("a");
			if (entityTreeNode != null) {
				if (entityTreeNode.getParent() != null) {
					link.setAttribute("href", "javascript:filter.navigatePage('"
							+ entityTreeNode.getPath() + "');");
				} else {
					link.setAttribute("href", "javascript:filter.init();");
				}
				link.addContent(entityTreeNode.getDescription());
			} else {
				throw new CommandException("Não é possível criar o link da path!");
			}
			return link;
		}

		private void buildPath() throws CommandException {
			// Parents are pushed from nearest to root, so popping yields root first. For root R,
			// A, current B, the breadcrumb is links R and A, then B as plain text.
			Stack pathStack = new Stack();
			pushEntityTreeNodeToPath(pathStack, this.entityTreeNode);

			while (!pathStack.isEmpty()) {
				try {
					this.path.add(buildLinkToPage((EntityTreeNode) pathStack.pop()));
				} catch (Exception e) {
					CommandException commandException = new CommandException();
					commandException.initCause(e);
					throw commandException;
				}
			}
			// The current node is appended as a span, not a link, since it is already open.
			this.path.add(new Element("span").addContent(this.entityTreeNode.getDescription()));
		}

		private void contentNotFind() {
			Iterator ite = this.entityTreeNode.getChildren().iterator();
			while (ite.hasNext()) {
				EntityTreeNode node = (EntityTreeNode) ite.next();
				Element a = new Element("a");
				// A leaf's user object must be a Map; its "tipo" is passed to loadField with the
				// description and path. Folders get the "notLeaf" class and open their own page.
				if (node.isLeaf()) {
					a.setAttribute("href", "javascript:loadField('" + node.getDescription()
							+ "', '" + node.getPath() + "', '"
							+ ((Map) node.getUserObject()).get("tipo") + "')");
					a.addContent(node.getDescription());
				} else {
					a.setAttribute("class", "notLeaf");
					a.setAttribute("href", "javascript:filter.openPage('" + node.getPath()
							+ "');");
					a.addContent(node.getDescription());
				}
				this.content.add(a);
			}
		}

		private int countLevelPath(String path) {
			// The level is one more than the count StringUtils.countOcorrences returns for "->".
			// If that count is 2 for "a->b->c", the level is 3.
			return StringUtils.countOcorrences("->", new StringBuffer(path)) + 1;
		}

		private void findDescription() {
			Collection contentFinder = new ArrayList();
			for (Iterator ite = this.entityTreeNode.getChildren().iterator(); ite.hasNext();) {
				EntityTreeNode node = (EntityTreeNode) ite.next();
				// The regex is rebuilt for each child, although the criteria does not change
				// inside the loop.
				StringBuffer regex = new StringBuffer(".*");
				regex.append(Pattern.quote(this.criteria));
				regex.append(".*");
				// A quoted criteria between ".*" makes a case-insensitive substring test. Flag 34
				// is CASE_INSENSITIVE (2) plus DOTALL (32), so ".*" also spans line breaks.
				Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				Matcher matcher = pattern.matcher(node.getDescription());
				if (matcher.matches())
					if (node.isLeaf())
						contentFinder.add(node);
					else {
						contentFinder.add(node);
					}
			}
			// Sorts by String.compareTo on descriptions, which is case-sensitive; this order
			// differs from the tree order used when there is no criteria.
			Collections.sort((List) contentFinder, new Comparator() {
				public int compare(Object o1, Object o2) {
					EntityTreeNode node1 = (EntityTreeNode) o1;
					EntityTreeNode node2 = (EntityTreeNode) o2;
					return node1.getDescription().compareTo(node2.getDescription());
				}
			});
			// Clearing before filling keeps a single, sorted list even if content already held
			// links.
			this.content.clear();
			for (Iterator ite = contentFinder.iterator(); ite.hasNext();) {
				EntityTreeNode node = (EntityTreeNode) ite.next();
				Element a = new Element("a");
				if (node.isLeaf()) {
					a.setAttribute("href", "javascript:loadField('" + node.getDescription()
							+ "', '" + node.getPath() + "', '"
							+ ((Map) node.getUserObject()).get("tipo") + "')");
					a.addContent(node.getDescription());
				} else {
					a.setAttribute("class", "notLeaf");
					a.setAttribute("href", "javascript:filter.openPage('" + node.getPath()
							+ "');");
					a.addContent(node.getDescription());
				}
				this.content.add(a);
			}
		}

		/**
		 * Recursion goes one level per ancestor, and countParents ends equal to the node's depth
		 * on the first build.
		 */
		private void pushEntityTreeNodeToPath(Stack pathStack, EntityTreeNode entityTreeNode) {
			if (entityTreeNode.getParent() != null) {
				pathStack.push(entityTreeNode.getParent());
				this.countParents += 1;
				pushEntityTreeNodeToPath(pathStack, entityTreeNode.getParent());
			}
		}

		private void rebuildAll(EntityTreeNode entityTreeNode) throws CommandException {
			this.entityTreeNode = entityTreeNode;
			this.hasLast = entityTreeNode.getParent() != null;
			this.content = new ArrayList();
			this.dataToReturn = new HashMap();
			this.path = new ArrayList();
			// countParents must be reset here, or buildPath would add the new depth to the old one
			// and relative navigation would climb too far.
			this.countParents = 0;
			buildPath();
			buildContent();
		}
	}
}
