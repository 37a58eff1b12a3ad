// Stands in for the scheduler library org.cuckoo.core (not served anywhere). Runs on
// java.util.concurrent; cron expressions are read by Quartz's CronExpression (quartz 2.3.2).
package org.cuckoo.core;

import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.CronExpression;

/**
 * A named scheduler: loads its jobs from the delegation's environment and runs each one at its
 * trigger, one run at a time per job. Schedulers created with the same pool name share one pool
 * of worker threads.
 */
public class SchedulerRuntime {

	public enum Locale {
		PT_BR
	}

	/**
	 * When true, only jobs added with addForceJob are scheduled.
	 */
	public static boolean ignoreSchedule;

	private static final int THREADS_POR_POOL = 10;
	private static final Map<String, SchedulerRuntime> registrados = new ConcurrentHashMap<String, SchedulerRuntime>();
	private static final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<String, ScheduledExecutorService>();
	private static final Set<String> forceJobs = ConcurrentHashMap.newKeySet();
	private static final Set<String> onlyJobs = ConcurrentHashMap.newKeySet();
	private static SchedulerRuntimeDelegation.StatisticListener statisticListener;
	private static SchedulerRuntimeDelegation.JobListener executionListener;

	private final SchedulerRuntimeDelegation delegation;
	private final ScheduledExecutorService pool;
	private final Map<String, Agendamento> jobs = new ConcurrentHashMap<String, Agendamento>();
	private final Map<String, JobStatistics> estatisticas = new ConcurrentHashMap<String, JobStatistics>();

	private SchedulerRuntime(SchedulerRuntimeDelegation delegation, ScheduledExecutorService pool) {
		this.delegation = delegation;
		this.pool = pool;
	}

	/**
	 * Replaces any scheduler of the same name and schedules every job the environment loads; a
	 * job whose trigger cannot be read is reported and left out.
	 */
	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation delegation, Locale locale, String poolName) {
		stop(name);
		SchedulerRuntime sr = new SchedulerRuntime(delegation, pools.computeIfAbsent(poolName, SchedulerRuntime::novoPool));
		for (JobMetadata jmd : delegation.getEnvironment().loadJobs()) {
			try {
				sr.agendar(jmd);
			} catch (Exception e) {
				System.out.println("[Cuckoo] Job " + jmd.getUid() + " não agendado: " + e.getMessage());
			}
		}
		registrados.put(name, sr);
		return sr;
	}

	public static SchedulerRuntime getRegisteredScheduler(String name) {
		return registrados.get(name);
	}

	public static void stop(String name) {
		SchedulerRuntime sr = registrados.remove(name);
		if (sr != null) {
			for (String uid : sr.jobs.keySet()) {
				sr.stopJobInternal(uid);
			}
		}
	}

	public static void stopAllJobs() {
		for (String name : registrados.keySet()) {
			stop(name);
		}
		for (String poolName : pools.keySet()) {
			pools.remove(poolName).shutdown();
		}
	}

	public static void setStatisticListener(SchedulerRuntimeDelegation.StatisticListener listener) {
		statisticListener = listener;
	}

	/**
	 * Hears every run of every scheduler, around the scheduler's own job listener.
	 */
	public static void setExecutionListener(SchedulerRuntimeDelegation.JobListener listener) {
		executionListener = listener;
	}

	public static void addForceJob(String jobUid) {
		forceJobs.add(jobUid);
	}

	/**
	 * Once any job is added here, only these and the forced jobs are scheduled.
	 */
	public static void addOnlyJob(String jobUid) {
		onlyJobs.add(jobUid);
	}

	/**
	 * Loads the job again from the environment and (re)schedules it.
	 */
	public void startJob(String jobUid) {
		stopJobInternal(jobUid);
		JobMetadata jmd = delegation.getEnvironment().loadJob(jobUid);
		if (jmd != null) {
			agendar(jmd);
		}
	}

	/**
	 * Cancels the job's next runs; a run in progress is interrupted only if the job can finalize.
	 */
	public void stopJobInternal(String jobUid) {
		Agendamento ag = jobs.remove(jobUid);
		if (ag != null) {
			ag.cancelar();
		}
	}

	private static ScheduledExecutorService novoPool(String poolName) {
		AtomicInteger n = new AtomicInteger();
		return new ScheduledThreadPoolExecutor(THREADS_POR_POOL, r -> {
			Thread t = new Thread(r, poolName + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	private void agendar(JobMetadata jmd) {
		String uid = jmd.getUid();
		if (!forceJobs.contains(uid) && (ignoreSchedule || !onlyJobs.isEmpty() && !onlyJobs.contains(uid))) {
			return;
		}
		Agendamento ag = new Agendamento(jmd);
		jobs.put(uid, ag);
		ag.agendar(ag.cron == null ? new Date() : ag.cron.getNextValidTimeAfter(new Date()));
	}

	private void executar(JobMetadata jmd, Date proxima) {
		SchedulerRuntimeDelegation.Environment env = delegation.getEnvironment();
		SchedulerRuntimeDelegation.ExecutionInfo info = new SchedulerRuntimeDelegation.ExecutionInfo();
		JobStatistics est = estatisticas.computeIfAbsent(jmd.getUid(), uid -> new JobStatistics());
		est.totalExecutions++;
		est.nextExecution = proxima;
		notificar(jmd, est, SchedulerRuntimeDelegation.StatisticType.STARTED);

		Thread t = Thread.currentThread();
		ClassLoader cl = t.getContextClassLoader();
		long inicio = System.currentTimeMillis();
		try {
			if (delegation.getCallbackClassLoader() != null) {
				t.setContextClassLoader(delegation.getCallbackClassLoader());
			}
			ScheduledActionContext.setCurrent(new ScheduledActionContext(jmd));
			antes(jmd, info);
			if (jmd.getLoginData() != null) {
				env.login(jmd);
			}
			try {
				Runnable acao = () -> executarAcao(jmd, env);
				if (jmd.getTxType() == 0) {
					env.runWithTransaction(jmd, acao);
				} else {
					env.runWithoutTransaction(jmd, acao);
				}
			} finally {
				if (jmd.getLoginData() != null) {
					env.logout(jmd);
				}
			}
		} catch (Throwable e) {
			info.status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR;
			info.error = e;
		} finally {
			try {
				depois(jmd, info);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			ScheduledActionContext.setCurrent(null);
			t.setContextClassLoader(cl);
		}

		long duracao = System.currentTimeMillis() - inicio;
		est.lastExecDuration = duracao;
		est.totalDuration += duracao;
		est.maxTimeExec = Math.max(est.maxTimeExec, duracao);
		est.minTimeExec = est.totalExecutions == 1 ? duracao : Math.min(est.minTimeExec, duracao);
		est.status = info.status;
		est.errorTrace = info.error;
		if (info.error != null) {
			est.totalErrors++;
		}
		notificar(jmd, est, SchedulerRuntimeDelegation.StatisticType.FINISEHD);
		if (info.error != null) {
			notificar(jmd, est, SchedulerRuntimeDelegation.StatisticType.ERROR);
		}
	}

	/**
	 * actionType 0 runs the job's ScheduledAction; any other runs targetName as SQL on the
	 * environment's connection.
	 */
	private static void executarAcao(JobMetadata jmd, SchedulerRuntimeDelegation.Environment env) {
		try {
			if (jmd.getActionType() == 0) {
				jmd.getJobAction().onTime(ScheduledActionContext.getCurrent());
			} else {
				SchedulerRuntimeDelegation.ConnectionHolder con = env.getConnectionHolder(jmd);
				try (Statement st = con.get().createStatement()) {
					st.execute(jmd.getTargetName());
				} finally {
					con.close();
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void antes(JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info) {
		if (executionListener != null) {
			executionListener.beforeExecution(jmd, info);
		}
		if (delegation.getJobListener() != null) {
			delegation.getJobListener().beforeExecution(jmd, info);
		}
	}

	private void depois(JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info) {
		if (delegation.getJobListener() != null) {
			delegation.getJobListener().afterExecution(jmd, info);
		}
		if (executionListener != null) {
			executionListener.afterExecution(jmd, info);
		}
	}

	private static void notificar(JobMetadata jmd, JobStatistics est, SchedulerRuntimeDelegation.StatisticType tipo) {
		if (statisticListener == null) {
			return;
		}
		try {
			statisticListener.onStatisticChanged(jmd, jmd.getUid(), est, tipo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Figures of one job in this scheduler; durations in milliseconds.
	 */
	public static class JobStatistics {
		private int totalExecutions;
		private int totalErrors;
		private long lastExecDuration;
		private long totalDuration;
		private long maxTimeExec;
		private long minTimeExec;
		private int status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL;
		private Throwable errorTrace;
		private Date nextExecution;

		public int getTotalExecutions() {
			return totalExecutions;
		}

		public int gettoTalErrors() {
			return totalErrors;
		}

		public long getLastExecDuration() {
			return lastExecDuration;
		}

		public long getTotalDuration() {
			return totalDuration;
		}

		public long getMaxTimeExec() {
			return maxTimeExec;
		}

		public long getMinTimeExec() {
			return minTimeExec;
		}

		public long getAverageExecDuration() {
			return totalExecutions == 0 ? 0 : totalDuration / totalExecutions;
		}

		/**
		 * How the last run ended: ExecutionInfo.STATUS_NORMAL or STATUS_ERROR.
		 */
		public int getStatus() {
			return status;
		}

		public Throwable getErrorTrace() {
			return errorTrace;
		}

		public Date getNextExecution() {
			return nextExecution;
		}
	}

	/**
	 * One scheduled job: runs, then books its next run. Intervals ("sec:10", "min:1", "hour:24")
	 * count from the end of a run and start at once; cron runs at the expression's next time.
	 */
	private class Agendamento implements Runnable {
		private final JobMetadata jmd;
		private final CronExpression cron;
		private final long intervalo;
		private Future<?> future;
		private Date proxima;
		private boolean cancelado;

		Agendamento(JobMetadata jmd) {
			this.jmd = jmd;
			try {
				if (jmd.getTriggerType() == 1) {
					String[] exp = jmd.getTriggerExp().split(":");
					TimeUnit unidade = "sec".equals(exp[0]) ? TimeUnit.SECONDS : "min".equals(exp[0]) ? TimeUnit.MINUTES : "hour".equals(exp[0]) ? TimeUnit.HOURS : null;
					intervalo = unidade == null ? 0 : unidade.toMillis(Long.parseLong(exp[1].trim()));
					if (intervalo <= 0) {
						throw new IllegalArgumentException("Intervalo inválido: " + jmd.getTriggerExp());
					}
					cron = null;
				} else {
					cron = new CronExpression(jmd.getTriggerExp());
					intervalo = 0;
				}
			} catch (ParseException e) {
				throw new IllegalArgumentException("Expressão cron inválida: " + jmd.getTriggerExp(), e);
			}
		}

		synchronized void agendar(Date quando) {
			proxima = quando;
			if (!cancelado && quando != null) {
				future = pool.schedule(this, Math.max(0, quando.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			}
		}

		synchronized void cancelar() {
			cancelado = true;
			if (future != null) {
				future.cancel(Boolean.TRUE.equals(jmd.getCanFinalize()));
			}
		}

		@Override
		public void run() {
			Date agendada = proxima;
			Date seguinte = cron != null ? cron.getNextValidTimeAfter(agendada) : new Date(System.currentTimeMillis() + intervalo);
			try {
				executar(jmd, seguinte);
			} finally {
				Date agora = new Date();
				if (cron != null) {
					agendar(cron.getNextValidTimeAfter(agora.after(agendada) ? agora : agendada));
				} else {
					agendar(new Date(agora.getTime() + intervalo));
				}
			}
		}
	}
}
