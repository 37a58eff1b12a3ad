package br.com.meldaria.mge.table.xml;

import org.jdom.Element;

/**
 * The check box column of a table with row selection; with header selection its title is a check
 * box that selects every row.
 */
public class SelectionColumnElement extends ColumnElement {

	private Boolean headerSelection = Boolean.FALSE;

	protected String getElementName() {
		return "selection-column";
	}

	public Boolean getHeaderSelection() {
		return headerSelection;
	}

	public void setHeaderSelection(Boolean headerSelection) {
		this.headerSelection = headerSelection;
	}

	Element toXml() {
		Element e = super.toXml();
		e.setAttribute("header-selection", String.valueOf(headerSelection));
		return e;
	}

	void fromXml(Element e) {
		super.fromXml(e);
		headerSelection = Boolean.valueOf(e.getAttributeValue("header-selection"));
	}
}
