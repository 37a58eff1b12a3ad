package br.com.meldaria.commons.xml;

import org.jdom.Content;

/**
 * JDOM element for the HTML the renders build: a null attribute value leaves the attribute out, and
 * an element may ask to be written with a closing tag even when empty (see ExtendedXmlOutputter).
 */
public class Element extends org.jdom.Element {
	private boolean expandWhenEmpty;

	public Element(String name) {
		super(name);
	}

	public org.jdom.Element setAttribute(String name, String value) {
		if (value == null) {
			removeAttribute(name);
			return this;
		}
		return super.setAttribute(name, value);
	}

	public Element setAttribute(String name, Boolean value) {
		setAttribute(name, value == null ? null : value.toString());
		return this;
	}

	/**
	 * Appends the text to the attribute's current value, e.g. " required" to a class.
	 */
	public Element incrementAttribute(String name, String value) {
		String atual = getAttributeValue(name);
		setAttribute(name, atual == null ? value : atual + value);
		return this;
	}

	public Element setContent(Content child) {
		super.setContent(child);
		return this;
	}

	public boolean isExpandWhenEmpty() {
		return expandWhenEmpty;
	}

	public void setExpandWhenEmpty(boolean expandWhenEmpty) {
		this.expandWhenEmpty = expandWhenEmpty;
	}
}
