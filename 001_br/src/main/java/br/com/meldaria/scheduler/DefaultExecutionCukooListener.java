package br.com.meldaria.scheduler;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.SchedulerRuntimeDelegation;

/**
 * Listener of every scheduler run: the worker thread carries the job's uid while it runs, and a
 * failed run is logged with its cause.
 */
public class DefaultExecutionCukooListener implements SchedulerRuntimeDelegation.JobListener {
	private static final ThreadLocal<String> nomeOriginal = new ThreadLocal<String>();

	@Override
	public void beforeExecution(JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info) {
		Thread t = Thread.currentThread();
		nomeOriginal.set(t.getName());
		t.setName(t.getName() + " [job " + jmd.getUid() + "]");
	}

	@Override
	public void afterExecution(JobMetadata jmd, SchedulerRuntimeDelegation.ExecutionInfo info) {
		if (nomeOriginal.get() != null) {
			Thread.currentThread().setName(nomeOriginal.get());
			nomeOriginal.remove();
		}
		if (info.getStatus() != SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL) {
			System.out.println("[Cuckoo] Job " + jmd.getUid() + " (" + jmd.getDescription() + ") terminou com erro: " + info.getError());
			info.getError().printStackTrace();
		}
	}
}
