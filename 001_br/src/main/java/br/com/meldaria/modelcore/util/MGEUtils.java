package br.com.meldaria.modelcore.util;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utilidades do núcleo: servidor de licenças, nível de log e telas bloqueadas.
 */
public class MGEUtils {

	/**
	 * O servidor de licenças (SAS) faz parte da instalação.
	 */
	public static boolean isSasPresent() {
		return true;
	}

	/**
	 * Volta o log raiz a INFO quando ele foi deixado mais detalhado.
	 */
	public static void changeLog4jLevelToInfo() {
		Logger root = Logger.getRootLogger();
		if (root.getLevel() != null && !root.getLevel().isGreaterOrEqual(Level.INFO)) {
			root.setLevel(Level.INFO);
		}
	}

	/**
	 * Recusa (403) o recurso cujos itens de acesso (TDDIAC) não estão liberados (LIBERADO = 'N').
	 */
	public static void tratarControleBloqueado(String resourceID, HttpServletResponse response, StringBuffer url) throws java.io.IOException {
		Object[] bloqueado;
		try {
			bloqueado = SQLHelper.linha("SELECT 1 FROM TDDIAC WHERE IDACESSO = ? AND LIBERADO = 'N'", resourceID);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (bloqueado != null) {
			String msg = "Recurso bloqueado: " + resourceID + " (" + url + ")";
			response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
			throw new IllegalStateException(msg);
		}
	}
}
