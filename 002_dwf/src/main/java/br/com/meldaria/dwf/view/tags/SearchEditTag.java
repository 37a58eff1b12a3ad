/*
 * Tag for a search field, built on the text edit tag and drawn by a SearchEditWidget, with its own
 * name, sizes, visibility and label placement.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.SearchEditWidget;

public class SearchEditTag extends TextEditTag {
	private String nome;
	/**
	 * Width of the key input, 10 unless set.
	 */
	private Integer sizeKey = new Integer(10);
	/**
	 * Width of the display input, 34 unless set.
	 */
	private Integer sizeDisplay = new Integer(34);

	private Boolean visible;
	private String labelAlign;
	private String labelPosition;

	public SearchEditTag() {
		// The display part starts hidden and the component starts visible.
		this.showDisplay = new Boolean("false");
		this.visible = new Boolean("true");
	}

	@Override
	public String getLabelAlign() {
		return this.labelAlign;
	}

	@Override
	public void setLabelAlign(String labelAlign) {
		this.labelAlign = labelAlign;
	}

	@Override
	public String getLabelPosition() {
		return this.labelPosition;
	}

	@Override
	public void setLabelPosition(String labelPosition) {
		this.labelPosition = labelPosition;
	}

	public String getNome() {
		return this.nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Integer getSizeDisplay() {
		return this.sizeDisplay;
	}

	public void setSizeDisplay(Integer sizeDisplay) {
		this.sizeDisplay = sizeDisplay;
	}

	public Integer getSizeKey() {
		return this.sizeKey;
	}

	public void setSizeKey(Integer sizeKey) {
		this.sizeKey = sizeKey;
	}

	@Override
	protected AbstractWidget getDefaultWidGet() {
		return new SearchEditWidget();
	}

	public Boolean getVisible() {
		return this.visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
}
