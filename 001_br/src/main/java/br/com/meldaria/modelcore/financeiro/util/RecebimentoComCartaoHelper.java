package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.SystemProperties;

/**
 * Recebimento com cartão (TEF).
 */
public class RecebimentoComCartaoHelper {

	/**
	 * Servidor em modo de certificação do TEF: propriedade de sistema mge.tef.certificacao=true.
	 */
	public static boolean isCertificacao() {
		return SystemProperties.asBoolean("mge.tef.certificacao");
	}
}
