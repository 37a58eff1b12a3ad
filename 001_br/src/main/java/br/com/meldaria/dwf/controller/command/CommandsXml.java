package br.com.meldaria.dwf.controller.command;

import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Representação do XML que define os comando que a aplicação irá executar
 * 
 */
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

	/**
	 * Reads only the listener attribute, which is null when absent. The parent is not checked.
	 */
	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
		listener = atts.getValue("listener");
	}
}
