/*
 * Static helpers for null-tolerant string handling, padding, clipped substrings and
 * search-and-replace on StringBuffers. An instance wraps a buffer, where null becomes empty, and
 * deleteChars and replaceChars edit it in place and return this, so calls can be chained before
 * toString.
 */
package com.meldaria.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Utilitários de String. A forma de instância trabalha sobre um buffer (deleteChars, replaceChars).
 */
public class StringUtils {

	private StringBuffer buffer;

	public StringUtils(String str) {
		buffer = new StringBuffer(str == null ? "" : str);
	}

	public StringUtils deleteChars(char c) {
		// Walks backwards so that deleting a character does not shift indices not yet visited.
		for (int i = buffer.length() - 1; i >= 0; i--) {
			if (buffer.charAt(i) == c) {
				buffer.deleteCharAt(i);
			}
		}
		return this;
	}

	public StringUtils replaceChars(char oldChar, char newChar) {
		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) == oldChar) {
				buffer.setCharAt(i, newChar);
			}
		}
		return this;
	}

	public String toString() {
		return buffer.toString();
	}

	/**
	 * Null, vazia ou só com brancos vira null; qualquer outra volta como veio.
	 */
	public static String getEmptyAsNull(String str) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		return str;
	}

	public static String getNullAsEmpty(String str) {
		return str == null ? "" : str;
	}

	public static String getNullAsEmpty(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static boolean isEmpty(String str) {
		return getEmptyAsNull(str) == null;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Substitui no próprio buffer a primeira (ou todas, se all) ocorrência de find por repl.
	 */
	public static void replaceString(String find, String repl, StringBuffer buf, boolean all) {
		if (find == null || find.length() == 0 || buf == null) {
			return;
		}
		if (repl == null) {
			repl = "";
		}
		int pos = buf.indexOf(find);
		while (pos > -1) {
			buf.replace(pos, pos + find.length(), repl);
			if (!all) {
				break;
			}
			// The search resumes after the inserted text, so a replacement containing find cannot
			// loop: find "a", repl "aa" turns "aXa" into "aaXaa".
			pos = buf.indexOf(find, pos + repl.length());
		}
	}

	public static int countOcorrences(String find, StringBuffer buf) {
		int count = 0;
		int pos = buf.indexOf(find);
		while (pos > -1) {
			count++;
			// Counts non-overlapping matches: "aa" in "aaaa" gives 2, not 3.
			pos = buf.indexOf(find, pos + find.length());
		}
		return count;
	}

	/**
	 * Cópia a partir da posição start (a partir de 0) com o tamanho len; o que passa do fim é ignorado.
	 */
	public static String copy(String str, int start, int len) {
		if (str == null) {
			return null;
		}
		// A negative start clamps to 0 and the end clamps to the length: copy("abcdef", 4, 10)
		// gives "ef".
		int ini = Math.max(start, 0);
		if (ini >= str.length()) {
			return "";
		}
		return str.substring(ini, Math.min(ini + len, str.length()));
	}

	public static String substr(String str, int start, int end) {
		if (str == null) {
			return null;
		}
		// Both bounds clamp to the length, but start must not exceed end.
		return str.substring(Math.min(start, str.length()), Math.min(end, str.length()));
	}

	public static String right(String str, int len) {
		// A string no longer than len comes back as the same object.
		if (str == null || str.length() <= len) {
			return str;
		}
		return str.substring(str.length() - len);
	}

	public static String padl(String str, int len, char c) {
		StringBuffer buf = new StringBuffer(getNullAsEmpty(str));
		// Only pads, never cuts: stringZero("42", 5) gives "00042", while a longer input comes
		// back unchanged.
		while (buf.length() < len) {
			buf.insert(0, c);
		}
		return buf.toString();
	}

	public static String stringZero(String str, int len) {
		return padl(str, len, '0');
	}

	public static Collection commaSeparetedToCollection(String str) {
		Collection result = new ArrayList();
		if (str != null) {
			// Items are trimmed and blank ones dropped: " a,,b " gives [a, b].
			for (String item : str.split(",")) {
				if (item.trim().length() > 0) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	public static String replaceAccentuatedChars(String str) {
		if (str == null) {
			return null;
		}
		// NFD splits an accented letter into its base letter plus a combining mark, and the marks
		// are then removed: "ação" becomes "acao".
		return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static boolean toBoolean(String str) {
		// True for "S" or "true" in any case, or exactly "1"; null gives false.
		return "S".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str) || "1".equals(str);
	}

	public static boolean isNotEmpty(Object obj) {
		return obj != null && isNotEmpty(obj.toString());
	}
}
