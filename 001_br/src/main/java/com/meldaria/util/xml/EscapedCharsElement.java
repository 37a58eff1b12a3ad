package com.meldaria.util.xml;

import org.jdom.Element;
import org.jdom.Verifier;

/**
 * Elemento JDOM cujo addContent(String) descarta os caracteres que o XML não admite (controles
 * e afins), em vez de lançar IllegalDataException.
 */
public class EscapedCharsElement extends Element {

	public EscapedCharsElement(String name) {
		super(name);
	}

	public Element addContent(String str) {
		if (str == null) {
			return this;
		}
		StringBuilder buf = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i = str.offsetByCodePoints(i, 1)) {
			int cp = str.codePointAt(i);
			if (Verifier.isXMLCharacter(cp)) {
				buf.appendCodePoint(cp);
			}
		}
		return super.addContent(buf.toString());
	}
}
