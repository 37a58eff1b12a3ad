/*
 * Holds one grid column's setup: its name, display label and current width, and whether it is
 * shown. The current width and the shown flag can change. The default and minimal widths are fixed
 * when the object is built.
 */
package br.com.meldaria.mge.table.client;

import java.io.Serializable;

/**
 * A column as the user sets it up: shown or not, and its width.
 */
public class ColumnSetup implements Serializable {

	/**
	 * The name identifies the column, and display is the label shown to the user.
	 */
	private String name;

	private String display;

	private int width;

	/**
	 * This is the width the column starts with by default; getWidth returns the current one.
	 */
	private int defaultWidht;

	private int minimalWidth;

	private boolean selected;

	public ColumnSetup(String name, String display, int width, int defaultWidht, int minimalWidth, boolean selected) {
		this.name = name;
		this.display = display;
		this.width = width;
		this.defaultWidht = defaultWidht;
		this.minimalWidth = minimalWidth;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public String getDisplay() {
		return display;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getDefaultWidht() {
		return defaultWidht;
	}

	public int getMinimalWidth() {
		return minimalWidth;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
