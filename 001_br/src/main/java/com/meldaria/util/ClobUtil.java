/*
 * Reads a whole CLOB into a char array sized to its reported length, or returns null when the CLOB
 * is null.
 */
package com.meldaria.util;

import java.io.Reader;
import java.sql.Clob;

public class ClobUtil {

	public static char[] getClobToChar(Clob clob) throws Exception {
		char[] result = null;
		
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			try {
				char[] buf = new char[(int) clob.length()];
				int charsRead = reader.read(buf);
				int n;
				while (charsRead > 0 && charsRead < buf.length && (n = reader.read(buf, charsRead, buf.length - charsRead)) > 0) {
					charsRead += n;
				}
			
				// A first read of 0 or -1 skips this check and returns the zero-filled buffer,
				// while any other short read throws.
				if (charsRead > 0 && charsRead != (int) clob.length()) {
					throw new Exception("Erro ao ler coluna CLOB (larg: "+clob.length()+", lidos:"+charsRead+").");
				}
			
				result = buf;
			} finally {
				reader.close();
			}
		}
		
		return result;
	}

}
