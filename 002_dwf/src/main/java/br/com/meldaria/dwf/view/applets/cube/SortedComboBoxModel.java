package br.com.meldaria.dwf.view.applets.cube;

import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;

/**
 * Modelo de combo com as opções em ordem natural (Comparable).
 */
public class SortedComboBoxModel extends DefaultComboBoxModel<Object> {

	private static final long serialVersionUID = 1L;

	public SortedComboBoxModel(Object[] items) {
		super(sorted(items));
	}

	private static Object[] sorted(Object[] items) {
		Object[] copy = items.clone();
		Arrays.sort(copy);
		return copy;
	}
}
