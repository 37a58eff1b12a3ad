package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Cobrança Pix com vencimento.
 */
public class PixComVencimentoHelper {

	/**
	 * Parâmetro lógico mgefin.pix.cobranca.vencimento (TSIPAR): há conta que emite cobrança Pix com vencimento.
	 */
	public static boolean temContaPix() {
		try {
			return MGECoreParameter.getParameterAsBoolean("mgefin.pix.cobranca.vencimento");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
