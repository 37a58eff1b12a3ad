package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Faturamento de grandes volumes de pedidos, feito por fila.
 */
public class FaturamentoGrandesVolumes {

	/**
	 * Parâmetro lógico mgecom.faturamento.grandes.volumes (TSIPAR): a fila de faturamento está em uso.
	 */
	public static boolean temFilaFaturamento() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.grandes.volumes");
	}
}
