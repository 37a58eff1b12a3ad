package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Importação das cotações PTAX do Banco Central.
 */
public class ImportadorPtaxHelper {

	/**
	 * Parâmetro lógico mge.importacao.ptax.ativa (TSIPAR); falso se não existe.
	 */
	public boolean isImportacaoAtiva() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("mge.importacao.ptax.ativa");
	}
}
