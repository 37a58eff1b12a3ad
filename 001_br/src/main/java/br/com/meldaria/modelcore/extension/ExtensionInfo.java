/*
 * Collects marshup declarations of one type from every META-INF/extension-marshups.xml that the
 * thread's context class loader can see. Each matching element is wrapped so callers can read its
 * url and its named params.
 */
package br.com.meldaria.modelcore.extension;

import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.jdom.Element;

/**
 * Painéis e telas que as extensões acrescentam (marshups), declarados no META-INF/extension-marshups.xml de cada
 * extensão no classpath: marshups/marshup (type, url) com filhos param (name, value).
 */
public class ExtensionInfo {

	public static Collection<ExtensionMarshup> getMarshups(String type) throws Exception {
		Collection<ExtensionMarshup> marshups = new ArrayList<ExtensionMarshup>();
		// getResources returns one URL for each jar or directory that holds the file, so each
		// extension adds its own entries.
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("META-INF/extension-marshups.xml");
		while (urls.hasMoreElements()) {
			InputStream in = urls.nextElement().openStream();
			try {
				for (Object marshup : XMLUtils.buildDocumentFromStream(in).getRootElement().getChildren("marshup")) {
					// The match is exact and case-sensitive, and type must not be null. Elements
					// with no type attribute are skipped.
					if (type.equals(((Element) marshup).getAttributeValue("type"))) {
						marshups.add(new ExtensionMarshup((Element) marshup));
					}
				}
			} finally {
				in.close();
			}
		}
		return marshups;
	}

	public static class ExtensionMarshup {
		private final Element marshup;

		ExtensionMarshup(Element marshup) {
			this.marshup = marshup;
		}

		public String getUrl() {
			return marshup.getAttributeValue("url");
		}

		/**
		 * The first param with a matching name wins, and null is returned when none matches.
		 */
		public String getParam(String name) {
			for (Object param : marshup.getChildren("param")) {
				if (name.equals(((Element) param).getAttributeValue("name"))) {
					return ((Element) param).getAttributeValue("value");
				}
			}
			return null;
		}
	}
}
