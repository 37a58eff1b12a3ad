// Stands in for the scheduler library org.cuckoo.core (not served anywhere).
package org.cuckoo.core;

/**
 * The run in progress on this thread; getCurrent() is null outside a job run.
 */
public class ScheduledActionContext {
	private static final ThreadLocal<ScheduledActionContext> current = new ThreadLocal<ScheduledActionContext>();

	private final JobMetadata jobMetadata;

	ScheduledActionContext(JobMetadata jobMetadata) {
		this.jobMetadata = jobMetadata;
	}

	public static ScheduledActionContext getCurrent() {
		return current.get();
	}

	static void setCurrent(ScheduledActionContext ctx) {
		if (ctx == null) {
			current.remove();
		} else {
			current.set(ctx);
		}
	}

	public void info(String msg) {
		System.out.println("[Cuckoo] Job " + jobMetadata.getUid() + ": " + msg);
	}
}
