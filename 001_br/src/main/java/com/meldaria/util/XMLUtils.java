/*
 * Parses XML text or streams into JDOM documents and writes elements and documents back as text.
 * It also reads attributes, treating blanks as missing and checking required ones, builds child
 * elements holding text or CDATA, and finds descendants by name through SimpleXPath. All methods
 * are static and keep no state, and each output uses the raw format, so no indentation or line
 * breaks are added.
 */
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Utilitários de leitura, escrita e montagem de XML com JDOM.
 */
public class XMLUtils {

	public static Document buildDocumentFromString(String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static Document buildDocumentFromStream(InputStream in) throws JDOMException, IOException {
		return new SAXBuilder().build(in);
	}

	/**
	 * Detaching the root leaves the element with no parent, which JDOM requires before it can be
	 * added to another element or document.
	 */
	public static Element stringToElement(String xml) throws JDOMException, IOException {
		return buildDocumentFromString(xml).detachRootElement();
	}

	/**
	 * The encoding is set on the output format; elementToString below keeps the raw format's
	 * default encoding.
	 */
	public static String getXMLString(Element elem, String encoding) {
		return new XMLOutputter(Format.getRawFormat().setEncoding(encoding)).outputString(elem);
	}

	public static String getXMLString(Document doc, String encoding) {
		return new XMLOutputter(Format.getRawFormat().setEncoding(encoding)).outputString(doc);
	}

	public static String elementToString(Element elem) {
		return new XMLOutputter(Format.getRawFormat()).outputString(elem);
	}

	/**
	 * Valor do atributo; ausente ou em branco volta null, a menos que keepEmpty seja true.
	 */
	public static String getAttributeAsString(Element elem, String name, boolean keepEmpty) {
		String value = elem.getAttributeValue(name);
		return keepEmpty ? value : StringUtils.getEmptyAsNull(value);
	}

	public static String getAttributeAsString(Element elem, String name) {
		return getAttributeAsString(elem, name, false);
	}

	/**
	 * The two-argument read drops blank values, so an attribute that is present but blank fails
	 * here just like a missing one.
	 */
	public static String getRequiredAttributeAsString(Element elem, String name) {
		String value = getAttributeAsString(elem, name);
		if (value == null) {
			throw new IllegalArgumentException("Atributo '" + name + "' obrigatório no elemento '" + elem.getName() + "'.");
		}
		return value;
	}

	/** "S", "true" ou "1" são verdadeiros; ausente é falso. */
	public static boolean getAttributeAsBoolean(Element elem, String name) {
		return StringUtils.toBoolean(getAttributeAsString(elem, name));
	}

	/**
	 * The value is trimmed before parsing, so " 12.50 " gives 12.50 with scale 2; text that is not
	 * a number throws NumberFormatException.
	 */
	public static BigDecimal getAttributeAsBigDecimal(Element elem, String name) {
		String value = getAttributeAsString(elem, name);
		return value == null ? null : new BigDecimal(value.trim());
	}

	public static Element getRequiredChild(Element elem, String name) {
		Element child = elem.getChild(name);
		if (child == null) {
			throw new IllegalArgumentException("Elemento '" + name + "' obrigatório em '" + elem.getName() + "'.");
		}
		return child;
	}

	/**
	 * Unlike addAttributeElement, a null value still writes the attribute, as an empty string.
	 */
	public static void setAttibuteValue(Element elem, String name, Object value) {
		elem.setAttribute(name, value == null ? "" : value.toString());
	}

	/** Põe o atributo só quando há valor. */
	public static void addAttributeElement(Element elem, String name, Object value) {
		if (value != null) {
			elem.setAttribute(name, value.toString());
		}
	}

	/**
	 * The new child is returned so the caller can go on filling it.
	 */
	public static Element addContentElement(Element parent, String name, String text) {
		Element child = new Element(name).setText(text);
		parent.addContent(child);
		return child;
	}

	public static Element buildCDATAElement(String name, String text) {
		Element elem = new Element(name);
		// A null text leaves the element empty instead of holding an empty CDATA section.
		if (text != null) {
			elem.addContent(new CDATA(text));
		}
		return elem;
	}

	public static Element addCDATAContentElement(Element parent, String name, String text) {
		Element child = buildCDATAElement(name, text);
		parent.addContent(child);
		return child;
	}

	/**
	 * Busca simples por descendentes pelo nome, no formato ".//nome" (barra final opcional).
	 */
	public static class SimpleXPath {

		/**
		 * Matches come in document order, from every depth, and never include the context element
		 * itself.
		 */
		public static List selectNodes(Element context, String path) {
			List result = new ArrayList();
			for (Iterator ite = context.getDescendants(new ElementFilter(nodeName(path))); ite.hasNext();) {
				result.add(ite.next());
			}
			return result;
		}

		/**
		 * Stops at the first match in document order, or returns null when no descendant has the
		 * name.
		 */
		public static Element selectSingleNode(Element context, String path) {
			Iterator ite = context.getDescendants(new ElementFilter(nodeName(path)));
			return ite.hasNext() ? (Element) ite.next() : null;
		}

		/**
		 * Only a leading ".//" and one trailing slash are removed, so ".//item/" becomes "item";
		 * any other text is taken whole as one element name, with no further path steps.
		 */
		private static String nodeName(String path) {
			String name = path.startsWith(".//") ? path.substring(3) : path;
			return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
		}
	}
}
