/*
 * Holds one command element from a SAX-driven XML reader: handleElement accepts it only under a
 * CommandsXml parent, runs the attribute validator for id and class, then keeps both values.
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

	public void handleElement(Attributes atts, AbstractXMLElement parent)
			throws SAXException {
		// Any other parent makes the parse fail with a SAXException, so a command outside a
		// commands element is rejected.
		if (!(parent instanceof CommandsXml)) {
			throw new SAXException("Command tem que ser filho de Commands");
		}
		XMLAttributeValidator.validate(atts, "command", "id,class");
		this.id = atts.getValue("id");
		this.clazz = atts.getValue("class");		
	}

}
