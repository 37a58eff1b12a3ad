package br.com.meldaria.acaoagendada;

/**
 * Names under which the schedulers are registered in SchedulerRuntime.
 */
public enum SchedulerNames {
	MELDARIA_DEFAULT_SCHEDULER,
	MELDARIA_DEFAULT_INTERNAL_SCHEDULER,
	MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER,
	MELDARIA_EXTRATOR_DADOS_SCHEDULER,
	MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER,
	MELDARIA_MGE_SCHEDULE_ADAPTER;

	public String getName() {
		return name();
	}
}
