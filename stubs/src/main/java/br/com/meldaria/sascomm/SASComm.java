package br.com.meldaria.sascomm;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the client of the licence server (SAS), which is not here. It always refuses: no
 * product is licensed, no resource or session is valid, and every call that would register a use
 * fails.
 */
public class SASComm {

	private static final String RECUSA = "Servidor de licenças indisponível: acesso recusado.";

	public static Map<String, Object> getLicensedProducts() {
		return Collections.emptyMap();
	}

	public static boolean checkValidity(String resourceId, String sessionId) {
		return false;
	}

	public static boolean isConnectionOK() {
		return false;
	}

	public static void checkInitialization() throws Exception {
		throw new Exception(RECUSA);
	}

	public static void resourceOpened(String resourceId, String pacote, String sessionId, String usuario, String mobileId,
			String codCli) throws Exception {
		throw new Exception(RECUSA);
	}

	public static void sessionTerminated(String sessionId) {
	}
}
