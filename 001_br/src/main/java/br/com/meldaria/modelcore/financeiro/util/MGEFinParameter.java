package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Parâmetros do financeiro, que estão na mesma TSIPAR dos parâmetros do núcleo.
 */
public class MGEFinParameter {

	public static Object getParameter(String chave, int codUsu) throws Exception {
		return MGECoreParameter.getParameter(chave, codUsu);
	}
}
