package br.com.meldaria.dwf.view.applets.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Texto XML de elementos DOM (W3C) enviados pelas applets ao servidor.
 */
public class W3CElementUtils {

	/**
	 * O elemento com seus filhos, sem a declaração XML.
	 */
	public static String marshal(Element elem) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(elem), new StreamResult(out));
		return out.toString();
	}
}
