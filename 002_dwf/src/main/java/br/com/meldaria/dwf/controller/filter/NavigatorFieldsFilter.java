package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.jape.metadata.EntityTreeNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementa funções de navegação para a busca de campos.
 */
public class NavigatorFieldsFilter {

    /**
     * Buscas encontradas.
     */
    private ArrayList foundedNodes = new ArrayList();

    /**
     * Posição do item selecionado.
     */
    private int nodeSelected = NOT_NODE_SELECTED;

    /**
     * Para definir que não há itens encontrados ou não há itens selecionados.
     */
    public final static int NOT_NODE_SELECTED = -1;

    /**
     * Primeiro item selecionado.
     */
    public final static int FIRST_NODE_SELECTED = 0;

    /**
     * Verifica se um item já foi encontrado.
     * 
     * @param node
     * @return
     */
    public boolean isExist(final EntityTreeNode node) {
        // Nodes are compared by path, not by identity, so a different instance with the same path
        // counts as found.
        boolean founded = false;

        final Iterator ite = foundedNodes.iterator();
        while (ite.hasNext()) {

            final EntityTreeNode nodeFounded = (EntityTreeNode) ite.next();
            founded = nodeFounded.getPath().equals(node.getPath());
            if ( founded ) {
                return founded;
            }

        }
        return founded;
    }

    /**
     * There is no range check. Any value other than -1 that falls outside 0..size-1 makes
     * getNodeSelected and next/previous throw.
     */
    public void setNodeSelected(final int nodeSelected) {
        this.nodeSelected = nodeSelected;
    }

    public EntityTreeNode getNodeSelected() {
        if ( nodeSelected != NOT_NODE_SELECTED ) {
            return (EntityTreeNode) foundedNodes.get(nodeSelected);
        }
        return null;
    }

    public int getNumberNodes() {
        return foundedNodes.size();
    }

    /**
     * Returns a 1-based position for display. Index 2 gives 3, and no selection gives 0.
     */
    public int getPositionNodeSelected() {
        return nodeSelected + 1;
    }

    /**
     * Verifica se um Item está selecionado.
     * 
     * @param node
     * @return
     */
    public boolean isSelected(final EntityTreeNode node) {
        if ( nodeSelected != NOT_NODE_SELECTED ) {
            final EntityTreeNode nodeFounded = (EntityTreeNode) foundedNodes.get(nodeSelected);
            return nodeFounded.getPath().equals(node.getPath());
        }
        return false;
    }

    /**
     * Adiciona um nó encontrado.
     * 
     * @param node
     */
    public void addFoundedNode(final EntityTreeNode node) {
        // The first node added becomes selected. Later additions keep the current selection.
        if ( nodeSelected == NOT_NODE_SELECTED ) {
            nodeSelected = FIRST_NODE_SELECTED;
        }
        foundedNodes.add(node);
    }

    /**
     * Limpa os nodes encontrados.
     */
    public void cleanFoundedNodes() {
        foundedNodes = new ArrayList();
        // After clearing, the selection is -1 again, so next and previous return null until a node
        // is added.
        nodeSelected = NOT_NODE_SELECTED;
    }

    /**
     * Verifica se tem próximo
     * 
     * @return
     */
    public boolean hasNext() {
        // With 3 nodes, index 1 gives true and index 2 gives false.
        return (nodeSelected != NOT_NODE_SELECTED && nodeSelected < (foundedNodes.size() - 1));
    }

    /**
     * Verifica se tem anterior
     * 
     * @return
     */
    public boolean hasPrevious() {
        return (nodeSelected != NOT_NODE_SELECTED && nodeSelected > FIRST_NODE_SELECTED);
    }

    /**
     * Vai para o próximo se houver. Caso contrário vai para o inicio.
     * 
     * @return
     */
    public EntityTreeNode next() {
        if ( nodeSelected != NOT_NODE_SELECTED ) {
            if ( hasNext() ) {
                return (EntityTreeNode) foundedNodes.get(++nodeSelected);
            } else {
                // Wraps around. With 3 nodes at index 2, the selection moves to index 0.
                nodeSelected = FIRST_NODE_SELECTED;
                return (EntityTreeNode) foundedNodes.get(nodeSelected);
            }
        }
        return null;
    }

    /**
     * Vai para o anterior se houver. Caso contrário vai para o fim.
     * 
     * @return
     */
    public EntityTreeNode previous() {
        if ( nodeSelected != NOT_NODE_SELECTED ) {
            if ( hasPrevious() ) {
                return (EntityTreeNode) foundedNodes.get(--nodeSelected);
            } else {
                // Wraps around. At index 0 with 3 nodes, the selection moves to index 2.
                nodeSelected = foundedNodes.size() - 1;
                return (EntityTreeNode) foundedNodes.get(nodeSelected);
            }
        }
        return null;
    }
}
