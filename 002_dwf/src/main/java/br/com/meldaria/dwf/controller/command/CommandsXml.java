/*
 * Root element of the commands XML; handleElement keeps its listener attribute, which is null when
 * the attribute is absent.
 */
package br.com.meldaria.dwf.controller.command;

import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommandsXml extends AbstractXMLElement {

	private String listener;
	
	public String getIdentifier() {
		return null;
	}
	
	public void setListener(String listener) {
		this.listener = listener;
	}
	
	public String getListener() {
		return listener;
	}

	public void handleElement(Attributes atts, AbstractXMLElement parent)
			throws SAXException {
		// Unlike CommandXml, this does no parent check or attribute validation.
		this.listener = atts.getValue("listener");		
	}
}
