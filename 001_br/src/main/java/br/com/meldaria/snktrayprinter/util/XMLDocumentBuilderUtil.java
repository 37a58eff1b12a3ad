/*
 * Converts between XML text and JDOM documents. Fragments are first stripped of characters XML 1.0
 * forbids, then parsed with XMLUtils. appendToDocument uses that parse to move a fragment's
 * top-level elements onto an existing document's root.
 */
package br.com.meldaria.snktrayprinter.util;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class XMLDocumentBuilderUtil {
	
	
	public static void appendToDocument( String fragment , Document document ){
		
		Document domRows = null;
		
		try {
			
			domRows = documentFromString(fragment);
			Element root = domRows.getRootElement();
			
			// The children are copied to a new list first because detach removes each element from
			// the live child list, which would disturb iterating it directly.
			List<Element> childs = new ArrayList<Element>(root.getChildren());
			
			for (Element element : childs) {
				document.getRootElement().addContent(element.detach());
			}
		} catch (Exception e) {
			// On a parse failure nothing has been moved, and the error is only printed, never
			// reported to the caller.
			e.printStackTrace();
		}
		
	}

	public static Document documentFromString(String fragment) throws Exception {

		fragment = stripNonValidXMLCharacters(fragment);

		return XMLUtils.buildDocumentFromString(fragment);
	}

	public static String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		int current; // Used to reference the current character.

		if (in == null || ("".equals(in)))
			return ""; // vacancy test.
		// The loop steps by code point, so a valid surrogate pair counts as one character. An
		// unpaired surrogate is read as its own value in 0xD800–0xDFFF, matches no range and
		// becomes a space, just as 0x01 does.
		for (int i = 0; i < in.length(); i += Character.charCount(current)) {
			current = in.codePointAt(i); // NOTE: No IndexOutOfBoundsException caught
									// here; it should not happen.
			if ((current == 0x9) || (current == 0xA) || (current == 0xD) || ((current >= 0x20) && (current <= 0xD7FF))

					|| ((current >= 0xE000) && (current <= 0xFFFD)) || ((current >= 0x10000) && (current <= 0x10FFFF)))
				out.appendCodePoint(current);
			else
				out.append(" ");
		}

		return out.toString();
	}

	public static String stringFromDocument(Element element) throws Exception {

		// The element is serialized with ISO-8859-1 as the output encoding.
		return XMLUtils.getXMLString(element, "ISO-8859-1");
	}

}
