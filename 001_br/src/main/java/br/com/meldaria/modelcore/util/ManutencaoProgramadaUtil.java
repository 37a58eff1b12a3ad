package br.com.meldaria.modelcore.util;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Manutenções programadas (TSIMAN): durante uma delas só o usuário 0 (SUP) entra.
 */
public class ManutencaoProgramadaUtil {

	/**
	 * A manutenção em curso (DHINICIO, DHFIM, DESCRICAO), ou null. Sem exceção verificada: o LoginCommand a chama
	 * no seu catch.
	 */
	public static Map<String, Object> getManutencaoAtiva() {
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		Object[] linha;
		try {
			linha = SQLHelper.linha("SELECT DHINICIO, DHFIM, DESCRICAO FROM TSIMAN WHERE DHINICIO <= ? AND (DHFIM IS NULL OR DHFIM > ?)"
					+ " ORDER BY DHINICIO", agora, agora);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (linha == null) {
			return null;
		}
		Map<String, Object> manutencao = new HashMap<String, Object>();
		manutencao.put("DHINICIO", linha[0]);
		manutencao.put("DHFIM", linha[1]);
		manutencao.put("DESCRICAO", linha[2]);
		return manutencao;
	}

	/**
	 * Recusa o login de outro usuário que não o 0 durante uma manutenção.
	 */
	public static void validaLogin(int codUsu) throws Exception {
		Map<String, Object> manutencao = codUsu == 0 ? null : getManutencaoAtiva();
		if (manutencao != null) {
			throw new ManutencaoProgramadaException("Sistema em manutenção programada: " + manutencao.get("DESCRICAO"));
		}
	}
}
