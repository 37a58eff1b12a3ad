// Stands in for the scheduler library org.cuckoo.core (not served anywhere).
package org.cuckoo.core;

import java.sql.Connection;
import java.util.Collection;

/**
 * What a SchedulerRuntime delegates to the application: where jobs come from, how a run gets its
 * session, transaction, login and connection, and who hears of each run.
 */
public class SchedulerRuntimeDelegation {
	private ClassLoader callbackClassLoader;
	private Environment environment;
	private JobListener jobListener;

	public interface Environment {
		Collection<JobMetadata> loadJobs();

		/**
		 * Null when the job does not exist or may not run here.
		 */
		JobMetadata loadJob(String jobUid);

		ConnectionHolder getConnectionHolder(JobMetadata jobMetadata);

		void runWithTransaction(JobMetadata jobMetadata, Runnable action);

		void runWithoutTransaction(JobMetadata jobMetadata, Runnable action);

		void login(JobMetadata jobMetadata);

		void logout(JobMetadata jobMetadata);
	}

	/**
	 * A connection opened on the first get() and released by close().
	 */
	public interface ConnectionHolder {
		Connection get();

		void close();
	}

	public interface JobListener {
		void beforeExecution(JobMetadata jmd, ExecutionInfo info);

		void afterExecution(JobMetadata jmd, ExecutionInfo info);
	}

	public interface StatisticListener {
		/**
		 * jmd is null for PAUSED and RESUMED; jobId is always given.
		 */
		void onStatisticChanged(JobMetadata jmd, String jobId, SchedulerRuntime.JobStatistics jobStatistic, StatisticType statisticType);
	}

	public enum StatisticType {
		STARTED, FINISEHD, ERROR, PAUSED, RESUMED
	}

	/**
	 * One run of a job; getStatus() tells how it ended.
	 */
	public static class ExecutionInfo {
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_ERROR = 1;

		int status = STATUS_NORMAL;
		Throwable error;

		public int getStatus() {
			return status;
		}

		public Throwable getError() {
			return error;
		}
	}

	public ClassLoader getCallbackClassLoader() {
		return callbackClassLoader;
	}

	public void setCallbackClassLoader(ClassLoader callbackClassLoader) {
		this.callbackClassLoader = callbackClassLoader;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public JobListener getJobListener() {
		return jobListener;
	}

	public void setJobListener(JobListener jobListener) {
		this.jobListener = jobListener;
	}

	/**
	 * The stand-in publishes no JMX bean, so the name is not kept.
	 */
	public void setJmxName(String jmxName) {
	}
}
