package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Nó de uma árvore de registros: o VO do registro (null na raiz), seu identificador, seu caminho e os filhos.
 */
public class DefaultTreeNode {
	private final Object nodeId;
	private final DynamicVO nodeVO;
	private String path;
	private DefaultTreeNode parent;
	private final List<DefaultTreeNode> children = new ArrayList<DefaultTreeNode>();

	/**
	 * Preenche o elemento XML de cada nó em asXml.
	 */
	public interface NodeFiller {
		String getNodeElementName();

		void fillElement(Element xmlElem, DefaultTreeNode node);
	}

	public DefaultTreeNode(Object nodeId, DynamicVO nodeVO) {
		this.nodeId = nodeId;
		this.nodeVO = nodeVO;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public DynamicVO getNodeVO() {
		return nodeVO;
	}

	/**
	 * Caminho do nó: o dado ou, sem ele, os identificadores desde o primeiro nível separados por ".".
	 */
	public String getPath() {
		if (path != null || nodeVO == null) {
			return path;
		}
		String anterior = parent == null ? null : parent.getPath();
		return anterior == null ? String.valueOf(nodeId) : anterior + "." + nodeId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public DefaultTreeNode getParent() {
		return parent;
	}

	public List<DefaultTreeNode> getChildren() {
		return children;
	}

	public void addChild(DefaultTreeNode child) {
		child.parent = this;
		children.add(child);
	}

	public void removeChild(DefaultTreeNode child) {
		children.remove(child);
		child.parent = null;
	}

	/**
	 * A árvore a partir deste nó em XML: um elemento por nó, com os filhos dentro dele.
	 */
	public Element asXml(NodeFiller filler) {
		Element elem = new Element(filler.getNodeElementName());
		filler.fillElement(elem, this);
		for (DefaultTreeNode child : children) {
			elem.addContent(child.asXml(filler));
		}
		return elem;
	}
}
