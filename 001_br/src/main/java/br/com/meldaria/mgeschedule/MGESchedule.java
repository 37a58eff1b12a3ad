package br.com.meldaria.mgeschedule;

import org.cuckoo.core.SchedulerRuntime;

/**
 * The legacy scheduler of the META-INF/[ctx-]mgeschedule-cfg.xml jobs; it runs them through its
 * CukooAdapter.
 */
public class MGESchedule {
	private static final MGESchedule instance = new MGESchedule();

	private CukooAdapter cukooAdapter;
	private JobListener jobListener;

	public interface JobListener {
		void beforeRun();
	}

	public interface JobListenerAfter extends JobListener {
		void afterRun();
	}

	public static MGESchedule getInstance() {
		return instance;
	}

	public void setCukooAdapter(CukooAdapter cukooAdapter) {
		this.cukooAdapter = cukooAdapter;
	}

	public void setJobListener(JobListener jobListener) {
		this.jobListener = jobListener;
	}

	/**
	 * Reads the descriptor jobs through the adapter and starts its scheduler. Without an adapter
	 * (parameter br.com.mge.utiliza.cukoo off) no descriptor job runs.
	 */
	public void loadJobsByClassPath(String ctxFilter) throws Exception {
		if (cukooAdapter == null) {
			System.out.println("[MGESchedule] Sem adaptador Cukoo: jobs dos descritores não serão iniciados (contexto " + ctxFilter + ").");
			return;
		}
		System.out.println("[MGESchedule] Carregando jobs com " + cukooAdapter.getAdapterIndentier() + " (contexto " + ctxFilter + ").");
		cukooAdapter.listener = jobListener;
		cukooAdapter.jobsMetadata = cukooAdapter.loadJobsByClassPath();
		cukooAdapter.setupCukooEnvironment();
	}

	public static void stop() {
		CukooAdapter adapter = instance.cukooAdapter;
		if (adapter != null && adapter.getSchedumeName() != null) {
			SchedulerRuntime.stop(adapter.getSchedumeName());
			adapter.discarteJobMetadata();
		}
	}
}
