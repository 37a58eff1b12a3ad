package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estatísticas de jobs (EstatisticasJob) alteradas e ainda não gravadas, por id do job.
 */
public class EstaticasJobCache {
	private static final Map<String, DynamicVO> cache = new ConcurrentHashMap<String, DynamicVO>();

	public static Map<String, DynamicVO> getJobEstatisticsCache() {
		return cache;
	}
}
