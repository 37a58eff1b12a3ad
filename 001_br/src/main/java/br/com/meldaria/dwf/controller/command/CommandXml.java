/*
 * Reads a command element during SAX-driven XML parsing: handleElement requires the parent to be a
 * CommandsXml, hands the attributes to XMLAttributeValidator with the names id and class, and then
 * stores both values.
 */
package br.com.meldaria.dwf.controller.command;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommandXml extends AbstractXMLElement {
	private String clazz;

	private String id;

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getClazz() {
		return clazz;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getIdentifier() {
		return null;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
		// A command element outside a commands element aborts parsing with SAXException before any
		// attribute is read.
		if ( !(parent instanceof CommandsXml) ) {
			throw new SAXException("Command tem que ser filho de Commands");
		}
		XMLAttributeValidator.validate(atts,"command","id,class");

		id = atts.getValue("id");
		clazz = atts.getValue("class");
	}
}
