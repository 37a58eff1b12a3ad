package br.com.meldaria.dwf.view.xml;

import br.com.meldaria.commons.xml.Element;

import java.io.IOException;
import java.io.Writer;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XMLOutputter that writes an element marked expand-when-empty as an open and a close tag
 * (&lt;div&gt;&lt;/div&gt;) instead of &lt;div /&gt;, which HTML parsers do not close.
 */
public class ExtendedXmlOutputter extends XMLOutputter {

	protected void printElement(Writer out, org.jdom.Element element, int level, NamespaceStack namespaces) throws IOException {
		Format format = currentFormat;
		// Only elements without child elements are switched, so the setting never reaches a child.
		if (element instanceof Element && ((Element) element).isExpandWhenEmpty() && !format.getExpandEmptyElements()
				&& element.getChildren().isEmpty()) {
			format.setExpandEmptyElements(true);
			try {
				super.printElement(out, element, level, namespaces);
			} finally {
				format.setExpandEmptyElements(false);
			}
		} else {
			super.printElement(out, element, level, namespaces);
		}
	}
}
