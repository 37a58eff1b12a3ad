package br.com.meldaria.modelcore.util;

/**
 * Dashboards: a contagem deles é a rotina agendada CONTAGEM_DASHBOARDS, cujas execuções ficam nas estatísticas
 * dos jobs (TSIESJ).
 */
public class DashboardUtil {
	private static final DashboardUtil instance = new DashboardUtil();

	public static DashboardUtil getInstance() {
		return instance;
	}

	/**
	 * A contagem já rodou e a última execução não falhou.
	 */
	public boolean executouContagem() {
		try {
			return SQLHelper.linha("SELECT 1 FROM TSIESJ WHERE ID = ? AND DHEXEC IS NOT NULL AND (STATUSEXEC IS NULL OR STATUSEXEC <> 'E')",
					"CONTAGEM_DASHBOARDS") != null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
