/*
 * Keeps list items in a TreeSet and exposes them to Swing as a ListModel, so each distinct element
 * appears once, in natural order. Each add, remove or clear that changes the set fires a
 * contents-changed event. Elements must be comparable with one another, because the TreeSet
 * compares them on add.
 */
package br.com.meldaria.dwf.view.applets.cube;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * Modelo de lista sem repetidos, em ordem natural dos elementos (Comparable).
 */
public class SortedListModel extends AbstractListModel<Object> {

	private static final long serialVersionUID = 1L;

	private final SortedSet<Object> model = new TreeSet<>();

	public int getSize() {
		return model.size();
	}

	public Object getElementAt(int index) {
		// The whole set is copied to an array on every call, so a lookup costs O(n); an index
		// outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return model.toArray()[index];
	}

	public void add(Object element) {
		// A duplicate makes TreeSet.add return false, so no event is fired for it.
		if (model.add(element)) {
			fireContentsChanged(this, 0, getSize());
		}
	}

	public void addElement(Object element) {
		add(element);
	}

	public boolean removeElement(Object element) {
		boolean removed = model.remove(element);
		if (removed) {
			fireContentsChanged(this, 0, getSize());
		}
		return removed;
	}

	public boolean contains(Object element) {
		return model.contains(element);
	}

	public void clear() {
		model.clear();
		// Fires even when the set was already empty, with the range 0 to 0.
		fireContentsChanged(this, 0, getSize());
	}

	public boolean isEmpty() {
		return model.isEmpty();
	}

	public Object[] toArray() {
		return model.toArray();
	}
}
