/*
 * Turns a W3C DOM document into its XML text with a default Transformer and then into a JDOM
 * document. It also builds the XML bodies of two search requests from a parameter map. Errors are
 * printed and null is returned instead of thrown.
 */
package br.com.meldaria.dwf.view.applets.util;

import com.meldaria.util.XMLUtils;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Document;

public class ServiceInvokerUtil {

	public static Document buildXmlFromResponse(org.w3c.dom.Document doc) {
		String source = getStringFromDocument(doc);
		Document document = null;
		try {
			// If serialization failed, source is null here; any exception from the JDOM build is
			// printed and null is returned.
			document = XMLUtils.buildDocumentFromString(source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return document;
	}

	public static String getStringFromDocument(org.w3c.dom.Document doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Values are attribute-escaped, so entity "A&B" becomes nomeInstancia="A&amp;B". A missing key
	 * is written as the literal "null". Inactive records are always excluded here.
	 */
	public static String buildSearchRequestBody(Map<String, String> params) {
		String entity = escapeXmlAttr(params.get("entity"));
		String campoCriterio = escapeXmlAttr(params.get("campoCriterio"));
		String valorCriterio = escapeXmlAttr(params.get("valorCriterio"));

		StringBuilder requestBody = new StringBuilder();
		// For entity "Item", campoCriterio "code" and valorCriterio "5" this gives <pesquisa
		// nomeInstancia="Item" campoCriterio="code" valorCriterio="5" showInactives="false"/>.
		requestBody.append("<pesquisa nomeInstancia=\"" + entity + "\" campoCriterio=\"" + campoCriterio + "\"");
		requestBody.append(" valorCriterio=\"" + valorCriterio + "\" showInactives=\"false\"/>");

		return requestBody.toString();
	}

	public static String buildSimpleSearchRequestBody(Map<String, String> params) {
		String entity = escapeXmlAttr(params.get("entity"));
		String valorCriterio = escapeXmlAttr(params.get("valorCriterio"));

		StringBuilder requestBody = new StringBuilder();
		// Unlike the full search, this body takes no criterion field, includes inactive records
		// and asks for finder errors. The tabs are part of the text and no newlines are added, so
		// the result is one line.
		requestBody.append("	<instancia nome=\"" + entity + "\" showFinderError=\"true\" showInactives=\"true\">");
		requestBody.append("		<criterio valor=\"" + valorCriterio + "\"></criterio>");
		requestBody.append("	</instancia>");

		return requestBody.toString();
	}

	// Escapes a value for use inside a double-quoted XML attribute; null stays "null"
	private static String escapeXmlAttr(String value) {
		// Example: x<"y" becomes x&lt;&quot;y&quot;, so the value cannot close the attribute
		// early.
		if (value == null) {
			return "null";
		}
		// & must be replaced first; replacing it later would turn the "&lt;" just produced into
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
