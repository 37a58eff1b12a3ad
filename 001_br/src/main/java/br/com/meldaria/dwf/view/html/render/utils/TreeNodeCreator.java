/*
 * Renders a TreeNode hierarchy as nested HTML ul/li elements for a tree widget. appendNode is
 * called once with the root and isRoot true. It adds an li for the node to the given ul, then
 * recurses depth-first into a fresh ul for the node's children. A node without a record renders as
 * an empty open item. A node with a record gets a link whose click handler carries the screen id,
 * the record code and the parent and level field names. The isFirstNode flag belongs to the
 * instance, so only one node per creator gets the firstChild_ id.
 */
package br.com.meldaria.dwf.view.html.render.utils;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TreeNodeCreator {	
	/**
	 * Cleared by the first non-root node appended, so a new creator is needed for each tree that
	 * should mark its first item again.
	 */
	private boolean isFirstNode = true;
	
	public void appendNode(TreeNode node, Element ul, BigDecimal idTela, String campoPai, String campoGrau, String instanciaCampo, String campoDescricao, boolean isRoot){
		Element liLeaf = new Element("li");
		Element aLiLeaf = new Element("a");
		Element spanIco = new Element("span");
		boolean hasChilds = !node.getChilds().isEmpty();
		
		// In depth-first order this is the root's first child; for example, idTela 7 gives the id
		// firstChild_7.
		if(isFirstNode && !isRoot) {
			liLeaf.setAttribute("id", new StringBuilder("firstChild_").append(idTela).toString());
			isFirstNode = false;
		}
		
		// Only nodes with children get a click handler on their icon, which expands or collapses
		// the subtree.
		if (hasChilds){
			spanIco.setAttribute("onclick", 
					new StringBuilder("javascript:Widget.Trees.icoClick('treeView_").append(idTela).append("', this.parentNode)").toString());
			spanIco.setAttribute("class", "closed");
			
			liLeaf.setAttribute("class", "closed branch");
		}else{
			spanIco.setAttribute("class", "branch");
			liLeaf.setAttribute("class", "closed");
		}
		
			// The root item gets no icon, only its anchor and its child list.
			if(!isRoot)
				liLeaf.addContent(spanIco);

			// A node without a record, such as the root built by TreeViewBuilder, gets an empty
			// anchor and is shown open.
			if(node.getDynamicVO() != null) {
				aLiLeaf.setAttribute("href", "#");
				aLiLeaf.setAttribute("id", new StringBuilder("treeNode:").append(idTela).append("_").append(node.getDynamicVO().getProperty(instanciaCampo)).toString());
				
				// The id and codNat use the record's full field value, not this node's segment;
				// the cast throws ClassCastException if the property is not a BigDecimal.
				BigDecimal codNat = (BigDecimal) node.getDynamicVO().getProperty(instanciaCampo);
				aLiLeaf.setAttribute("onclick", new StringBuilder("javascript:Widget.Trees.nodeClick('treeView_").append(idTela).append("', this, {idTela:'").
						append(idTela).append("', codNat:'").append(codNat).
						append("', campoPai:'").append(campoPai).
						append("', campoGrau:'").append(campoGrau).
						append("'})").toString());
				// The label is the masked path, then " - ", then the description, for example
				// "12.003 - <description>".
				aLiLeaf.addContent(new StringBuilder(String.valueOf(node.getPath())).append(" - ").append(node.getDynamicVO().getProperty(campoDescricao)).toString());
				liLeaf.addContent(aLiLeaf);
			}else {
				liLeaf.addContent(aLiLeaf);
				liLeaf.setAttribute("class", "open");
			}
			
		ul.addContent(liLeaf);
		
		// The child ul is filled before it is attached to this li, and it is attached only when
		// there are children.
		Element newUl = new Element("ul");
		if (hasChilds){
			Iterator ite = node.getChilds().iterator();
			while (ite.hasNext()){
				appendNode((TreeNode)ite.next(), newUl, idTela, campoPai, campoGrau, instanciaCampo, campoDescricao, false);
			}
			liLeaf.addContent(newUl);
		}		
	}

	public static class TreeNode {

		private String path;

        private String id;

        private DynamicVO dynamicVO;

        private String rootId;

		/**
		 * Keyed by segment id in insertion order; adding a child whose id already exists replaces
		 * the earlier one.
		 */
		private Map childs = new LinkedHashMap();

		TreeNode() {
		}

		public String toString() {
			return path;
		}

		void addChild(TreeNode node) {
			childs.put(node.getId(), node);
		}

		public Collection getChilds() {
			return childs.values();
		}

		public DynamicVO getDynamicVO() {
			return dynamicVO;
		}

		public void setDynamicVO(DynamicVO dynamicVO) {
			this.dynamicVO = dynamicVO;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public TreeNode getChildById(String id) {
			return (TreeNode)childs.get(id);
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

        public String getRootId() {
            return rootId;
        }

        public void setRootId(String rootId) {
            this.rootId = rootId;
        }
	}
}
