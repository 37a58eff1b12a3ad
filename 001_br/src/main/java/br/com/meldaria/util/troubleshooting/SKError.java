package br.com.meldaria.util.troubleshooting;

/**
 * Registro de erros com código de troubleshooting (ex.: "CORE_E00150"): anota no log e devolve o
 * próprio erro, para ser lançado por quem chamou.
 */
public class SKError {

	public static <T extends Throwable> T registry(TSLevel level, String code, T error) {
		System.err.println("[" + level + "] " + code + ": " + error);
		return error;
	}
}
