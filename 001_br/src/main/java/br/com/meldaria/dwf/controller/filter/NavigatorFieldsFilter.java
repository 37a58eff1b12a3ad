/*
 * Keeps the list of tree nodes found by a field search, plus a cursor over that list, so the
 * caller can step forward and back through the matches with wrap-around. Nodes are compared by
 * path, not by object identity. The cursor is -1 while nothing is selected; adding the first node
 * moves it to 0, and cleanFoundedNodes resets both the list and the cursor.
 */
package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.jape.metadata.EntityTreeNode;

import java.util.ArrayList;
import java.util.Iterator;

public class NavigatorFieldsFilter {
	private ArrayList foundedNodes = new ArrayList();
	/**
	 * Index into foundedNodes, or NOT_NODE_SELECTED when the list is empty.
	 */
	private int nodeSelected = NOT_NODE_SELECTED;

	public static final int NOT_NODE_SELECTED = -1;
	public static final int FIRST_NODE_SELECTED = 0;

	public NavigatorFieldsFilter()
	{
	}

	public boolean isExist(EntityTreeNode node)
	{
		boolean founded = false;
		Iterator ite = foundedNodes.iterator();
		while (ite.hasNext())
		{
			EntityTreeNode nodeFounded = (EntityTreeNode) ite.next();
			founded = nodeFounded.getPath().equals(node.getPath());
			if (founded)
				break;
		}

		return founded;
	}

	/**
	 * The value must be NOT_NODE_SELECTED or a valid index, because getNodeSelected, next and
	 * previous use it directly as a list index.
	 */
	public void setNodeSelected(int nodeSelected)
	{
		this.nodeSelected = nodeSelected;
	}

	public EntityTreeNode getNodeSelected()
	{
		if (nodeSelected != NOT_NODE_SELECTED)
			return (EntityTreeNode) foundedNodes.get(nodeSelected);
		else
			return null;
	}

	public int getNumberNodes()
	{
		return foundedNodes.size();
	}

	/**
	 * One-based position for display; it gives 0 when nothing is selected.
	 */
	public int getPositionNodeSelected()
	{
		return (nodeSelected + 1);
	}

	public boolean isSelected(EntityTreeNode node)
	{
		if (nodeSelected != NOT_NODE_SELECTED)
		{
			EntityTreeNode nodeFounded = (EntityTreeNode) foundedNodes.get(nodeSelected);
			return (nodeFounded.getPath().equals(node.getPath()));
		}
		else
			return false;
	}

	/**
	 * Only the first addition moves the cursor; later additions leave it where it is.
	 */
	public void addFoundedNode(EntityTreeNode node)
	{
		if (nodeSelected == NOT_NODE_SELECTED)
			nodeSelected = FIRST_NODE_SELECTED;
		foundedNodes.add(node);
	}

	public void cleanFoundedNodes()
	{
		foundedNodes = new ArrayList();
		nodeSelected = NOT_NODE_SELECTED;
	}

	public boolean hasNext()
	{
		if (nodeSelected == NOT_NODE_SELECTED || nodeSelected >= (foundedNodes.size() - 1))
			return false;
		else
			return true;
	}

	public boolean hasPrevious()
	{
		if (nodeSelected == NOT_NODE_SELECTED || nodeSelected <= FIRST_NODE_SELECTED)
			return false;
		else
			return true;
	}

	/**
	 * Past the last node, the cursor wraps to the first: with 3 nodes and the cursor at 2, next
	 * sets it to 0 and returns node 0.
	 */
	public EntityTreeNode next()
	{
		if (nodeSelected != NOT_NODE_SELECTED)
			if (hasNext())
				return (EntityTreeNode) foundedNodes.get(++nodeSelected);
			else
			{
				nodeSelected = FIRST_NODE_SELECTED;
				return (EntityTreeNode) foundedNodes.get(nodeSelected);
			}
		else
			return null;

	}

	/**
	 * Before the first node, the cursor wraps to the last: with 3 nodes and the cursor at 0,
	 * previous sets it to 2 and returns node 2.
	 */
	public EntityTreeNode previous()
	{
		if (nodeSelected != NOT_NODE_SELECTED)
			if (hasPrevious())
			{
				return (EntityTreeNode) foundedNodes.get(--nodeSelected);
			}
			else
			{
				nodeSelected = foundedNodes.size() - 1;
				return (EntityTreeNode) foundedNodes.get(nodeSelected);
			}
		else
			return null;

	}


}
