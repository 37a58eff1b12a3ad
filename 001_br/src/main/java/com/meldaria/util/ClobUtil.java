package com.meldaria.util;

import java.io.Reader;
import java.sql.Clob;

public class ClobUtil {

	/**
	 * Returns null for a null CLOB; a read count of zero or -1 returns the buffer unchecked.
	 */
	public static char[] getClobToChar(Clob clob) throws Exception {
		char[] result = null;
		
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			try {
				char[] buf = new char[(int) clob.length()];
				int READEN = reader.read(buf);
				int n;
				while (READEN > 0 && READEN < buf.length && (n = reader.read(buf, READEN, buf.length - READEN)) > 0) {
					READEN += n;
				}
			
				if (READEN > 0 && READEN != (int) clob.length()) {
					throw new Exception("Erro ao ler coluna CLOB (larg: "+clob.length()+", lidos:"+READEN+").");
				}
			
				result = buf;
			} finally {
				reader.close();
			}
		}
		
		return result;
	}

}
