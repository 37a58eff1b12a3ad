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
 * Builds a nested ul/li menu from a ControleTelaVO tree. Hidden, disabled and unauthorized items
 * are skipped.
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
	final Element menuNode = new Element("ul");
	menuNode.setAttribute("id", id);
	menuNode.setAttribute("class", "menu");
	Collection children = rootVO.getFilhos();
	childIndexStack = new Stack();
	// Each nesting level has its own sibling counter, starting at 1000 and decremented before each
	// child. The first child gets 999, the next 998, and so on.
	childIndexStack.push(new MenuItemIndex());
	// processNode increments level on entry, so top-level items run at level 2.
	level = 1;
	Iterator ite = children.iterator();
	while (ite.hasNext()) {
	    ControleFilhoVO childVO = (ControleFilhoVO) ite.next();
	    ((MenuItemIndex) childIndexStack.peek()).index--;
	    processNode(menuNode, childVO.getControle(), true, 0);
	}
	childIndexStack.pop();
	rootNode.addContent(menuNode);
	return rootNode;
    }

    /**
     * Width in pixels is max(15, longest child label) * 7 - 3. A 20-character label gives 137px;
     * labels of 15 or fewer characters give 102px.
     */
    private int getWidthChild(Collection child) {
	int width = 15;
	Iterator ite = child.iterator();
	while (ite.hasNext()) {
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
	return (width * 7) - 3;
    }

    private String getLabelMenuFromParameter(ControleTelaVO controle) throws Exception {
	PropriedadeControleVO propChaveParametroLabel = controle.getPropriedades("chaveParametroLabel");
	if (propChaveParametroLabel != null)
	    return (String) Facade.getTelaFacade(ThreadLocalWrapper.getSession())
		    .getMGEParameter(StringUtils.getEmptyAsNull(propChaveParametroLabel.getValor()));
	return controle.getDescricao();
    }

    private void processNode(Element root, ControleTelaVO telaVO, boolean pai, int width) {
	try {
	    // Balanced by the finally block, including the early returns below.
	    level++;
	    EventoControleVO eventoVO = telaVO.getEvento();
	    Element item = new Element("li");
	    StringBuffer styleItem = new StringBuffer("");
	    // z-index = 1000 * level + sibling index. At level 2, the first child gets 2999 and the
	    // second 2998, so earlier siblings stack above later ones.
	    final String zIndex = new StringBuffer().append((1000 * level) + ((MenuItemIndex) childIndexStack.peek()).index).toString();
	    PropriedadeControleVO pro = telaVO.getPropriedades("hidden");
	    // Skipped items have already used up their sibling index, so the remaining siblings keep
	    // their positions.
	    if (pro != null && Boolean.valueOf(pro.getValor())) {
		return;
	    }

	    String action = null;
	    Element link = new Element("a");

	    if (!pai) {
		link.setAttribute("tabindex", "-1");
		if (width > 0) {
		    styleItem.append(new StringBuilder("width: ").append(width).append("px;").toString());
		}
		styleItem.append(new StringBuilder("z-index: ").append(zIndex).append(";").toString());
	    } else {
		styleItem.append("z-index: 999;");
	    }

	    styleItem.append("cursor: pointer;");

	    if ((eventoVO != null) && ((action = StringUtils.getEmptyAsNull(eventoVO.getOnClick())) != null)) {
		item.setAttribute("onclick", action);
		if (!pai) {
		    link.setAttribute("style", new StringBuilder("z-index: ").append(zIndex).append(";").toString());
		} else {
		    styleItem.append("z-index: 999;");
		}
	    } else {
		item.setAttribute("onclick", "javascript:void(0);");
		if (!pai) {
		    link.setAttribute("style", new StringBuilder("z-index: ").append(zIndex).append(";").toString());
		} else {
		    styleItem.append(new StringBuilder("z-index: ").append(zIndex).append(";").toString());
		}
	    }

	    try {
		link.addContent(getLabelMenuFromParameter(telaVO));
		item.addContent(link);
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }

	    Boolean enabled = null;

	    try {
		// A null script result counts as enabled. A script failure aborts the whole menu build.
		enabled = (Boolean) dwfFacade.executarScriptControle(telaVO.getNumero(), "enabledExpression");
		if (enabled == null) {
		    enabled = Boolean.TRUE;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		throw new IllegalStateException(e.getMessage());
	    }

	    if (!enabled) {
		return;
	    }

	    MGEAuthorizationManager.MGEResourceAuthorization authorization = UtilRender.getAcesso(telaVO);
	    // A null authorization does not hide the item; only an explicit lack of "C" does.
	    if (authorization != null && !authorization.hasAuthorization("C")) {
		return;
	    }

	    Collection children = telaVO.getFilhos();

	    // A leaf is always added. A parent is added only if at least one of its children was
	    // rendered.
	    boolean possuiFilhosAtivos = (children.size() <= 0);
	    if (children.size() > 0) {
		Element sub = new Element("ul");
		StringBuffer style = new StringBuffer("");
		int itemWidth = getWidthChild(children);
		childIndexStack.push(new MenuItemIndex());
		Iterator ite = children.iterator();
		while (ite.hasNext()) {
		    ((MenuItemIndex) childIndexStack.peek()).index--;
		    ControleFilhoVO childVO = (ControleFilhoVO) ite.next();
		    processNode(sub, childVO.getControle(), false, itemWidth);
		}
		childIndexStack.pop();
		if (!sub.getChildren().isEmpty()) {
		    possuiFilhosAtivos = true;
		}
		// The submenu is 2px wider than its items, and its z-index 1000 * (level + 1) puts it
		// above every item of this level.
		style.append(new StringBuilder("width: ").append(itemWidth + 2).append("px;").toString());
		style.append("border-style: ridge; border-width: 2px;");
		if (!pai) {
		    // Nested submenus are pulled up one row and shifted right to sit beside their parent
		    // item.
		    style.append(new StringBuilder("margin: -22px 0pt 0pt ").append(width - 4).append("px;").toString());
		}
		style.append(new StringBuilder("z-index: ").append(1000 * (level + 1)).append(";").toString());
		sub.setAttribute("style", style.toString());
		item.addContent(sub);
	    }

	    if (possuiFilhosAtivos) {

		// The arrow marks non-top items that have children.
		if (!pai && (telaVO.getFilhos().isEmpty() == false)) {
		    styleItem.append("background-image: url('/mge/img/seta_Menu.gif');");
		    styleItem.append("background-repeat: no-repeat;");
		    styleItem.append("background-position: right center;");
		}

		item.setAttribute("style", styleItem.toString());
		root.addContent(item);
	    }
	} finally {
	    level--;
	}
    }

    private class MenuItemIndex {
	int index = 1000;
    }

}
