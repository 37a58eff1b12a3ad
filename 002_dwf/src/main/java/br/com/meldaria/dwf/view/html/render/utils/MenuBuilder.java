package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.facades.DWFFacade;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

/**
 * Builds a nested ul/li menu from a control's child tree, leaving out hidden, disabled or
 * unauthorized items.
 */
public class MenuBuilder {

	private ControleTelaVO rootVO;
	private DWFFacade dwfFacade;
	private Element rootNode;
	private Stack childIndexStack;
	private String id;
	private int level;

	public MenuBuilder(String id, ControleTelaVO rootVO) {
		this.rootVO = rootVO;
		this.id = id;

		try {
			this.dwfFacade = Facade.getTelaFacade(ThreadLocalWrapper.getSession());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());
		}
	}

	public Element getContent() {
		rootNode = new Element("div");
		rootNode.setAttribute("class", "menuWrap");
		Element menuNode = new Element("ul");
		menuNode.setAttribute("id", this.id);
		menuNode.setAttribute("class", "menu");
		Collection children = this.rootVO.getFilhos();
		// Each nesting level pushes a counter that starts at 1000 and drops by one before each
		// child, so siblings get 999, 998, ...
		childIndexStack = new Stack();

		childIndexStack.push(new MenuItemIndex());
		// processNode raises level on entry and lowers it in finally, so top items render at level
		// 2 and their children at level 3.
		level = 1;
		for (Iterator ite = children.iterator(); ite.hasNext();) {
			ControleFilhoVO childVO = (ControleFilhoVO) ite.next();
			((MenuItemIndex) childIndexStack.peek()).index -= 1;

			processNode(menuNode, childVO.getControle(), true, 0);
		}
		childIndexStack.pop();
		rootNode.addContent(menuNode);
		return rootNode;
	}

	/**
	 * Pixel width from the longest label, counted as at least 15 chars: 7px per char minus 3. E.g.
	 * a longest label of 20 chars gives 137; short labels give 102.
	 */
	private int getWidthChild(Collection child) {
		int width = 15;

		for (Iterator ite = child.iterator(); ite.hasNext();) {
			ControleFilhoVO childVO = (ControleFilhoVO) ite.next();
			int childWidth;

			try {
				childWidth = getLabelMenuFromParameter(childVO.getControle()).length();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e.getMessage());
			}

			if (childWidth > width) {
				width = childWidth;
			}
		}

		return width * 7 - 3;
	}

	/**
	 * When chaveParametroLabel is set, the label is the MGE parameter with that key; otherwise it
	 * is the control description.
	 */
	private String getLabelMenuFromParameter(ControleTelaVO controle) throws Exception {
		PropriedadeControleVO propChaveParametroLabel = controle
				.getPropriedades("chaveParametroLabel");

		if (propChaveParametroLabel != null) {
			return (String) Facade.getTelaFacade(ThreadLocalWrapper.getSession()).getMGEParameter(
					StringUtils.getEmptyAsNull(propChaveParametroLabel.getValor()));
		}

		return controle.getDescricao();
	}

	private void processNode(Element root, ControleTelaVO telaVO, boolean pai, int width) {
		try {
			level++;
			EventoControleVO eventoVO = telaVO.getEvento();
			Element item = new Element("li");
			StringBuffer styleItem = new StringBuffer("");
			// z-index is 1000 * level + sibling index; e.g. the second child at level 3 gets 3000
			// + 998 = 3998.
			String zIndex = new StringBuffer().append(1000 * this.level + ((MenuItemIndex) this.childIndexStack.peek()).index).toString();

			PropriedadeControleVO pro = telaVO.getPropriedades("hidden");

			// A hidden item returns before anything is added to root.
			if ((pro != null) && (Boolean.valueOf(pro.getValor()).booleanValue())) {
				return;
			}

			String action = null;
			Element link = new Element("a");

			if (!pai) {
				link.setAttribute("tabindex", "-1");

				if (width > 0) {
					styleItem.append("width: " + width + "px;");
				}

				styleItem.append("z-index: " + zIndex + ";");
			} else {
				styleItem.append("z-index: 999;");
			}

			styleItem.append("cursor: pointer;");

			if ((eventoVO != null) && ((action = StringUtils.getEmptyAsNull(eventoVO.getOnClick())) != null)) {
				item.setAttribute("onclick", action);

				if (!pai) {
					link.setAttribute("style", "z-index: " + zIndex + ";");
				} else {
					styleItem.append("z-index: 999;");
				}

			} else {
				item.setAttribute("onclick", "javascript:void(0);");

				if (!pai) {
					link.setAttribute("style", "z-index: " + zIndex + ";");
				} else {
					styleItem.append("z-index: " + zIndex + ";");
				}

			}

			try {
				link.addContent(getLabelMenuFromParameter(telaVO));
				item.addContent(link);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// A null enabledExpression result counts as enabled. A script error aborts the whole
			// menu with IllegalStateException.
			Boolean enabled = null;
			try {
				enabled = (Boolean) this.dwfFacade.executarScriptControle(telaVO.getNumero(), "enabledExpression");

				if (enabled == null) {
					enabled = Boolean.TRUE;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e.getMessage());
			}

			if (!enabled.booleanValue()) {
				return;
			}

			// Items without consult permission are dropped; a null authorization skips the check.
			MGEAuthorizationManager.MGEResourceAuthorization authorization = UtilRender.getAcesso(telaVO);
			if ((authorization != null)
					&& (!authorization.hasAuthorization(MGEAuthorizationManager.SIGLA_CONSULTAR))) {
				return;
			}
			
			Collection children = telaVO.getFilhos();
			// Leaf items are always kept; an item with children is kept only if at least one child
			// rendered.
			boolean possuiFilhosAtivos = (children.size() > 0) ? false : true;
			
			if (children.size() > 0) {
				Element sub = new Element("ul");
				StringBuffer style = new StringBuffer("");

				int itemWidth = getWidthChild(children);

				this.childIndexStack.push(new MenuItemIndex());
				for (Iterator ite = children.iterator(); ite.hasNext();) {
					((MenuItemIndex) this.childIndexStack.peek()).index -= 1;

					ControleFilhoVO childVO = (ControleFilhoVO) ite.next();
					processNode(sub, childVO.getControle(), false, itemWidth);
				}
				this.childIndexStack.pop();
				
				if (!sub.getChildren().isEmpty()) {
					possuiFilhosAtivos = true;
				}
				
				style.append("width: " + (itemWidth + 2) + "px;");
				style.append("border-style: ridge; border-width: 2px;");

				if (!pai) {
					// A nested submenu is moved up 22px and right by the parent width minus 4, so
					// it sits beside its parent item.
					style.append("margin: -22px 0pt 0pt " + (width - 4) + "px;");
				}

				// Since sibling indexes stay below 1000, this z-index is above every item of the
				// current level.
				style.append("z-index: " + 1000 * (this.level + 1) + ";");
				sub.setAttribute("style", style.toString());

				item.addContent(sub);
			}

			if (possuiFilhosAtivos) {
				if ((!pai) && (!telaVO.getFilhos().isEmpty())) {
					styleItem.append("background-image: url('/mge/img/seta_Menu.gif');");
					styleItem.append("background-repeat: no-repeat;");
					styleItem.append("background-position: right center;");
				}

				item.setAttribute("style", styleItem.toString());

				root.addContent(item);
			}
		} finally {
			// Restores level on early returns and on exceptions too.
			level--;
		}
	}

	/**
	 * Sibling counter for one nesting level.
	 */
	private class MenuItemIndex {
		int index;

		private MenuItemIndex() {
			this.index = 1000;
		}
	}
}
