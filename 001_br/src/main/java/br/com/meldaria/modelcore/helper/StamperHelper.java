package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.gateway.Stamper;

/**
 * Carimbo (Stamper) das operações feitas em nome de uma aplicação (chave e contexto). O Stamper deste programa
 * não guarda dados e nada lê o carimbo: preparar e limpar não têm o que gravar.
 */
public class StamperHelper {

	/**
	 * Parâmetro lógico mge.stamper.habilitado (TSIPAR); falso se não existe ou não pode ser lido.
	 */
	public static boolean stamperParamEnable() {
		try {
			return MGECoreParameter.getParameterAsBoolean("mge.stamper.habilitado");
		} catch (Exception e) {
			return false;
		}
	}

	public static void setUpStamper(Stamper stamper, String appKey, String contexto) {
	}

	public static void cleanStamper(Stamper stamper) {
	}
}
