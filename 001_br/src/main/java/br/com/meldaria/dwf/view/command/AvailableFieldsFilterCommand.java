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

public class AvailableFieldsFilterCommand implements Command {

    private static final int INIT = 0;

    private static final int LAST_PAGE = 1;

    private static final int OPEN_PAGE = 2;

    /**
     * Monta os campos disponíveis (caminhos compostos a->a->a, etc...) e
     * navega na estrutura.
     * 
     * <br>
     * <b> Os parâmetros dentro do Map data podem ser: </b>
     * 
     * <br>
     * p: Página n: Não mostrar o último path path: Path criteria: Critério
     * de busca.
     * <br>
     * 0 - Monta os campos disponíveis <br>
     * 1 - Volta uma página <br>
     * 2 - Abre a página (path)<br>
     */
    public AbstractCommandResponse execute(CommandContext ctx, Map data)
	    throws CommandException {
	AbstractCommandResponse commandResponse = new CommandResponseImpl();

	try {
	    // "p" must arrive as a BigDecimal. If it is missing or of another type, the failure ends
	    // up wrapped by the catch below.
	    int opcao = ((BigDecimal) data.get("p")).intValue();
	    // Only the text "true", in any case, turns the flag on. Absence means false.
	    boolean n = data.get("n") != null ? new Boolean((String) data
		    .get("n")).booleanValue() : false;
	    String path = (String) data.get("path");
	    String criteria = (String) data.get("criteria");
	    AvailableFieldsBean availableFieldsBean = null;

	    switch (opcao) {
	    // INIT builds a new bean from the tree node stored under "availableFieldsFilter" and keeps
	    // it in the session. LAST_PAGE and OPEN_PAGE reuse that bean, so they fail until INIT has
	    // run in the session.
	    case INIT:
		HttpSession session = ThreadLocalWrapper.getSession();
		availableFieldsBean = new AvailableFieldsBean(
			(EntityTreeNode) session
				.getAttribute("availableFieldsFilter"),
			criteria);
		session.setAttribute("beanAvailableFieldsFilter",
			availableFieldsBean);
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

		commandResponse.addData(availableFieldsBean.openPage(path, n));
		break;
	    default:
		throw new CommandException("Comando não identificado: \"" + opcao
			+ "\"!");
	    }
	} catch (Exception e) {
	    CommandException commandException = new CommandException();
	    commandException.initCause(e);
	    throw commandException;
	}

	return commandResponse;
    }

    /**
     * Obtém o bean da sessão quando houver.
     * 
     * @return AvailableFieldsBean Retorna o bean dos campos disponíveis ou
     *         null.
     */
    private AvailableFieldsBean getAvailableFieldsBeanFromSession() {
	return (AvailableFieldsBean) ThreadLocalWrapper.getSession()
		.getAttribute("beanAvailableFieldsFilter");
    }

    /**
     * Classe que monta o conteúdo de cada página. Guarda uma referência à
     * EntityTreeNode da página para realizar as operações necessárias na página
     * de campos disponíveis.
     */
    private class AvailableFieldsBean {

	private ArrayList content;

	private ArrayList path;

	private EntityTreeNode entityTreeNode;

	private Map dataToReturn;

	private String criteria;

	private boolean hasLast;

	private int countParents;

	/**
	 * Page state for one tree node. countParents must be zero before buildPath, because buildPath
	 * increments it once per ancestor.
	 */
	public AvailableFieldsBean(EntityTreeNode entityTreeNode, String criteria)
		throws CommandException {
	    this.entityTreeNode = entityTreeNode;
	    this.criteria = criteria;
	    this.hasLast = entityTreeNode.getParent() != null;
	    this.content = new ArrayList();
	    this.dataToReturn = new HashMap();
	    this.path = new ArrayList();
		this.countParents = 0;
	    this.buildPath();
	    this.buildContent();
	}

	/**
	 * Monta o Map para ser passado ao HTML.
	 * 
	 * @return Map Retorna o Map com os dados para montar a página.
	 */
	public Map getDataToReturn() {
	    dataToReturn.put("path", path);
	    dataToReturn.put("hasLast", new Boolean(hasLast));
	    dataToReturn.put("content", content);

	    return dataToReturn;
	}

	/**
	 * Volta para o pai do nó atual.
	 * 
	 * @return Map Retorna o Map com os dados da página do nó pai.
	 * @throws CommandException
	 */
	public Map getLast() throws CommandException {
	    // At the root there is no previous page, so going back throws.
	    if (entityTreeNode.getParent() != null) {
		this.rebuildAll(entityTreeNode.getParent());
	    } else {
		throw new CommandException("Não é possível voltar!");
	    }

	    return this.getDataToReturn();
	}

	/**
	 * Abre a página especificada pelo path e flag n.
	 * 
	 * @param path
	 *            Url a ser aberta
	 * @param n
	 *            Flag para indicar quando deve gerar a path inteira ou
	 *            somente o último.
	 * @return Map Map a ser inserido na tela
	 * @throws CommandException
	 */
	public Map openPage(String path, boolean n) throws CommandException {
	    rebuildAll(getEntityTreeNodeByPath(path, n));
	    return this.getDataToReturn();
	}

	/**
	 * De acordo com o path obtém o EntityTreeNode filho. Com a flag n, sobe
	 * na árvore até o nível do path.
	 * 
	 * @param path
	 *            caminho a ser pesquisado
	 * @param n
	 *            flag para gerar um caminho até o último path ou não
	 * @return EntityTreeNode retorna o entity tree node
	 */
	private EntityTreeNode getEntityTreeNodeByPath(String path, boolean n) {
	    EntityTreeNode node = null;

	    if (!n) {
		for (Iterator ite = entityTreeNode.getChildren().iterator(); ite
			.hasNext();) {
		    EntityTreeNode child = (EntityTreeNode) ite.next();
		    if (child.getUserObject() == null
			    && child.getPath().equals(path)) {
			node = child;
			break;
		    }
		}

		if (node == null && path != null
			&& path.equals(entityTreeNode.getPath())) {
		    node = entityTreeNode;
		}
	    } else {
		// With n set, the current node climbs to the depth of the given path instead of searching
		// the children. With 3 ancestors and path "a->b" (2 levels), it climbs one parent. This
		// moves the bean's current node itself.
		for (int i = 0; i < (this.countParents - countLevelPath(path)); i++) {
		    entityTreeNode = entityTreeNode.getParent();
		}

		node = entityTreeNode;
	    }

	    return node;
	}

	/**
	 * Decide se monta todos os campos disponíveis ou somente os que possuem
	 * critérios de busca encontrados na description.
	 */
	private void buildContent() {
	    // A null criteria lists every child. Any non-null criteria, even empty, goes through the
	    // filter.
	    if (criteria != null) {
		findDescription();
	    } else {
		contentNotFind();
	    }
	}

	/**
	 * Constrói o link para a página em específico. Não coloca na collection
	 * path.
	 * 
	 * @param entityTreeNode
	 *            entityTreeNode da página em específico
	 * @return Element link para a página
	 */
	private Element buildLinkToPage(EntityTreeNode entityTreeNode)
		throws CommandException {
	    Element link = new Element("a");

	    if (entityTreeNode != null) {
		// The root link calls init instead of navigatePage, because the root page is produced by
		// INIT.
		if (entityTreeNode.getParent() != null) {
		    link.setAttribute("href",
			    "javascript:filter.navigatePage('"
				    + entityTreeNode.getPath() + "');");
		} else {
		    link.setAttribute("href", "javascript:filter.init();");
		}

		link.addContent(entityTreeNode.getDescription());

		return link;
	    } else {
		throw new CommandException(
			"Não é possível criar o link da path!");
	    }
	}

	/**
	 * Constrói a path - linkable da página atual.
	 */
	private void buildPath() throws CommandException {
	    // Ancestors are pushed nearest first, so popping yields the root first. The breadcrumb
	    // reads root to parent, and the current node is appended last as plain text, not a link.
	    Stack pathStack = new Stack();

	    pushEntityTreeNodeToPath(pathStack, entityTreeNode);

	    while (!pathStack.isEmpty()) {
		try {
		    path.add(buildLinkToPage((EntityTreeNode) pathStack.pop()));
		} catch (Exception e) {
		    CommandException commandException = new CommandException();
		    commandException.initCause(e);
		    throw commandException;
		}
	    }

	    path.add(new Element("span").addContent(entityTreeNode
		    .getDescription()));
	}

	/**
	 * Mostra todos os campos disponíveis na página atual sem critério de
	 * busca.
	 */
	private void contentNotFind() {
	    for (Iterator ite = entityTreeNode.getChildren().iterator(); ite
		    .hasNext();) {
		EntityTreeNode node = (EntityTreeNode) ite.next();
		Element a = new Element("a");

		if (node.isLeaf()) {
		    // Leaves carry a Map user object whose "tipo" is passed to loadField. Other nodes open
		    // their page.
		    a
			    .setAttribute("href", "javascript:loadField('"
				    + node.getDescription() + "', '"
				    + node.getPath() + "', '"
				    + ((Map) node.getUserObject()).get("tipo")
				    + "')");
		    a.addContent(node.getDescription());
		} else {
		    a.setAttribute("class", "notLeaf");
		    a.setAttribute("href", "javascript:filter.openPage('"
			    + node.getPath() + "');");
		    a.addContent(node.getDescription());
		}

		content.add(a);
	    }
	}

	/**
	 * Conta o nível do path de acordo com o número de separadores.
	 * 
	 * @param path
	 *            path a ser contado
	 * @return int retorna o número de níveis da path
	 */
	private int countLevelPath(String path) {
	    // One more than the number of "->" separators, e.g. "a->b->c" gives 3.
	    return StringUtils.countOcorrences("->", new StringBuffer(path)) + 1;
	}

	/**
	 * Monta o conteúdo apenas com os filhos cuja descrição contém o critério
	 * de busca, ordenados pela descrição.
	 */
	private void findDescription() {
	    Collection contentFinder = new ArrayList();

	    for (Iterator ite = entityTreeNode.getChildren().iterator(); ite
		    .hasNext();) {
		EntityTreeNode node = (EntityTreeNode) ite.next();

		// Pattern.quote makes the criteria literal text. Wrapped in ".*" and used with matches(),
		// it is a case-insensitive contains test that also spans line breaks. The two flags are
		// distinct bits, so adding them equals OR-ing them.
		StringBuffer regex = new StringBuffer(".*").append(
			Pattern.quote(criteria)).append(".*");
		Pattern pattern = Pattern.compile(regex.toString(),
			Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		Matcher matcher = pattern.matcher(node.getDescription());

		if (matcher.matches()) {
		    // A matching leaf contributes its parent page, not the leaf itself.
		    if (node.isLeaf()) {
			contentFinder.add(node.getParent());
		    } else {
			contentFinder.add(node);
		    }
		}
	    }

	    Collections.sort((List) contentFinder, new Comparator() {

		public int compare(Object o1, Object o2) {
		    EntityTreeNode node1 = (EntityTreeNode) o1;
		    EntityTreeNode node2 = (EntityTreeNode) o2;

		    return node1.getDescription().compareTo(
			    node2.getDescription());
		}

	    });

	    // The content list is cleared before filling, so only filtered entries remain.
	    content.clear();

	    for (Iterator ite = contentFinder.iterator(); ite.hasNext();) {
		EntityTreeNode node = (EntityTreeNode) ite.next();
		Element a = new Element("a");

		if (node.isLeaf()) {
		    a
			    .setAttribute("href", "javascript:loadField('"
				    + node.getDescription() + "', '"
				    + node.getPath() + "', '"
				    + ((Map) node.getUserObject()).get("tipo")
				    + "')");
		    a.addContent(node.getDescription());
		} else {
		    a.setAttribute("class", "notLeaf");
		    a.setAttribute("href", "javascript:filter.openPage('"
			    + node.getPath() + "');");
		    a.addContent(node.getDescription());
		}

		content.add(a);
	    }
	}

	/**
	 * Empilha os entityTreeNode até a raíz, mas não coloca o próprio. Deve
	 * ser chamado pelo método buildPath.<br>
	 * <b>Não executar esse método manualmente!</b>
	 * 
	 * @param pathStack
	 *            pilha de navegação
	 * @param entityTreeNode
	 *            entity tree node a ser adicionado
	 */
	private void pushEntityTreeNodeToPath(Stack pathStack,
		EntityTreeNode entityTreeNode) {
	    if (entityTreeNode.getParent() != null) {
		pathStack.push(entityTreeNode.getParent());
		this.countParents++;
		pushEntityTreeNodeToPath(pathStack, entityTreeNode.getParent());
	    }
	}

	/**
	 * Reconstroi todo o objeto de acordo com o novo entity tree node.
	 * 
	 * @param entityTreeNode
	 */
	private void rebuildAll(EntityTreeNode entityTreeNode)
		throws CommandException {
	    // Fresh lists and map are created instead of cleared, so maps returned earlier keep their
	    // old contents. countParents is reset for the same reason as in the constructor.
	    this.entityTreeNode = entityTreeNode;
	    this.hasLast = entityTreeNode.getParent() != null;
	    this.content = new ArrayList();
	    this.dataToReturn = new HashMap();
	    this.path = new ArrayList();
		this.countParents = 0;
	    this.buildPath();
	    this.buildContent();
	}
    }

}
