/*
 * Holds a tree of nodes keyed by id and renders it as nested HTML list elements. Each TreeNode
 * keeps its children in a LinkedHashMap, so insertion order is display order, and adding a child
 * whose id already exists replaces the earlier one. appendNode walks the tree depth-first. It
 * emits one li per node with an icon span and a link, and recurses into a new ul for each node
 * that has children. The isFirstNode flag is instance state shared by the whole recursion, so one
 * creator marks only one li as the first child.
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
     * Cleared after the first non-root li is emitted and never set back, so a fresh creator is
     * needed for each tree rendered.
     */
    private boolean isFirstNode = true;

    public static class TreeNode {
        private String rootId;
        private Map childs =  new LinkedHashMap();
        private String path;
        private String id;
        private DynamicVO dynamicVO;

        TreeNode() {
        }

        @Override
        public String toString() {
            return this.path;
        }

        /**
         * Keyed by the child's id, so ids must be unique among siblings.
         */
        void addChild(TreeNode node) {
            this.childs.put(node.getId(), node);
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
            return (TreeNode) this.childs.get(id);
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

    /**
     * For the root call, isRoot suppresses both the icon span and the firstChild marker. A node
     * without a DynamicVO, such as a bare root, gets an empty link and class open. Otherwise the
     * link id and click handler embed the value of instanciaCampo, which must be a BigDecimal for
     * the cast. The link text is the path, " - ", then the campoDescricao value.
     */
    public void appendNode(TreeNode node, Element ul, BigDecimal idTela, String campoPai, String campoGrau,
            String instanciaCampo, String campoDescricao, boolean isRoot) {
        Element liLeaf = new Element("li");
        Element aLiLeaf = new Element("a");
        Element spanIco = new Element("span");

        boolean hasChilds = !node.getChilds().isEmpty();

        if (isFirstNode && !isRoot) {
            liLeaf.setAttribute("id", "firstChild_" + idTela);
            isFirstNode = false;
        }

        // Branch nodes get an icon whose click toggles the tree named treeView_idTela, while
        // leaves get a static icon.
        if (hasChilds) {
            spanIco.setAttribute("onclick",
                    "javascript:Widget.Trees.icoClick('treeView_" + idTela + "', this.parentNode)");
            spanIco.setAttribute("class", "closed");
            liLeaf.setAttribute("class", "closed branch");
        } else {
            spanIco.setAttribute("class", "branch");
            liLeaf.setAttribute("class", "closed");
        }

        if (!isRoot)
            liLeaf.addContent(spanIco);

        if (node.getDynamicVO() != null) {
            aLiLeaf.setAttribute("href", "#");
            aLiLeaf.setAttribute("id", "treeNode:" + idTela + "_" + node.getDynamicVO().getProperty(instanciaCampo));
            BigDecimal codNat = (BigDecimal) node.getDynamicVO().getProperty(instanciaCampo);
            aLiLeaf.setAttribute("onclick", "javascript:Widget.Trees.nodeClick('treeView_" + idTela + "', this, {idTela:'"
                    + idTela + "', codNat:'" + codNat + "', campoPai:'" + campoPai + "', campoGrau:'" + campoGrau + "'})");
            aLiLeaf.addContent(node.getPath() + " - " + node.getDynamicVO().getProperty(campoDescricao));
            liLeaf.addContent(aLiLeaf);
        } else {
            liLeaf.addContent(aLiLeaf);
            // Overwrites the class set above, so record-less nodes always show open.
            liLeaf.setAttribute("class", "open");
        }
        ul.addContent(liLeaf);
        Element newUl = new Element("ul");

        // The child ul is attached only when children exist, so leaves carry no empty list.
        if (hasChilds) {
            Iterator ite = node.getChilds().iterator();
            while (ite.hasNext()) {
                appendNode((TreeNode) ite.next(), newUl, idTela, campoPai, campoGrau, instanciaCampo, campoDescricao, false);
            }
            liLeaf.addContent(newUl);
        }
    }
}
