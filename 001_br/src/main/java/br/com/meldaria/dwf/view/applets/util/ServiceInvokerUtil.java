/*
 * Converts DOM response documents to text or JDOM, and builds XML request fragments for entity
 * searches. Both builders read values from a map, escape them with escapeXmlAttribute and put them
 * in attributes.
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

	/**
	 * Constrói um documento JDOM a partir de um documento DOM de resposta.
	 */
	public static Document buildXmlFromResponse (org.w3c.dom.Document doc) {
		// On any serialization or parse failure, the error is printed and null is returned.
		String source = getStringFromDocument(doc);
		org.jdom.Document document = null;
		try {
			document = XMLUtils.buildDocumentFromString(source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return document;
	}
	
	/**
	* Método utilitário que retorna um String dada a entrada de um org.w3c.dom.Document 
	*/
	public static String getStringFromDocument(org.w3c.dom.Document doc)  { 
		try	{ 
		DOMSource domSource = new DOMSource(doc); 
		StringWriter writer = new StringWriter(); 
		StreamResult result = new StreamResult(writer); 
		TransformerFactory tf = TransformerFactory.newInstance(); 
		// A transformer with no stylesheet copies the DOM tree to the writer as XML text.
		Transformer transformer = tf.newTransformer(); 
		transformer.transform(domSource, result); 
		return writer.toString(); 
		}catch(TransformerException ex) { 
			ex.printStackTrace(); 
			return null; 
		} 		
	}
	
	/**
	 * Entity "Cliente", campoCriterio "nome" and valorCriterio "A&B" give <pesquisa
	 * nomeInstancia="Cliente" campoCriterio="nome" valorCriterio="A&amp;B"
	 * showInactives="false"/>. A missing key is appended as the text null.
	 */
	public static String buildSearchRequestBody(Map<String, String> params){
		String entity = escapeXmlAttribute(params.get("entity"));
		String campoCriterio = escapeXmlAttribute(params.get("campoCriterio"));
		String valorCriterio = escapeXmlAttribute(params.get("valorCriterio"));
		
		StringBuilder requestBody = new StringBuilder();
		requestBody.append(new StringBuilder("<pesquisa nomeInstancia=\"").append(entity).append("\" campoCriterio=\"").append(campoCriterio).append("\"").toString());
		requestBody.append(new StringBuilder(" valorCriterio=\"").append(valorCriterio).append("\" showInactives=\"false\"/>").toString());
		
		return requestBody.toString();
	}
	
	/**
	 * Unlike buildSearchRequestBody, this sets showInactives to true and showFinderError to true.
	 * Tabs precede each part, but no newlines are added.
	 */
	public static String buildSimpleSearchRequestBody(Map<String, String> params){
		String entity = escapeXmlAttribute(params.get("entity"));
		String valorCriterio = escapeXmlAttribute(params.get("valorCriterio"));
		
		StringBuilder requestBody = new StringBuilder();
		requestBody.append(new StringBuilder("\t<instancia nome=\"").append(entity).append("\" showFinderError=\"true\" showInactives=\"true\">").toString());		
		requestBody.append(new StringBuilder("\t\t<criterio valor=\"").append(valorCriterio).append("\"></criterio>").toString());		
		requestBody.append("\t</instancia>");
		
		return requestBody.toString();
	}
	
	// Escapa caracteres especiais para uso seguro em valores de atributos XML
	private static String escapeXmlAttribute(String value){
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// twice; for example, a<"b becomes a&lt;&quot;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
