package br.com.meldaria.mgeschedule;

import com.meldaria.util.ServiceLocator;

import java.util.Map;

import javax.ejb.EJBHome;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

/**
 * Runs the jobs of the META-INF schedule descriptors on a cuckoo SchedulerRuntime: the subclass
 * reads the descriptors and creates the runtime; MGESchedule drives it.
 */
public abstract class CukooAdapter {
	private String ctxFilter;
	private String schedumeName;
	/**
	 * Jobs by name, filled by MGESchedule from loadJobsByClassPath() before the runtime is set up.
	 */
	protected Map<String, JobMetadata> jobsMetadata;
	protected MGESchedule.JobListener listener;

	public abstract Map<String, JobMetadata> loadJobsByClassPath() throws Exception;

	public abstract String getAdapterIndentier();

	public abstract void setupCukooEnvironment() throws Exception;

	public String getCtxFilter() {
		return ctxFilter;
	}

	public void setCtxFilter(String ctxFilter) {
		this.ctxFilter = ctxFilter;
	}

	public String getSchedumeName() {
		return schedumeName;
	}

	public void setSchedumeName(String schedumeName) {
		this.schedumeName = schedumeName;
	}

	public void discarteJobMetadata() {
		jobsMetadata = null;
	}

	protected void log(String msg) {
		System.out.println("[MGESchedule] " + msg);
	}

	/**
	 * A job that is a session bean named in the descriptor: each run calls the bean's onTime().
	 */
	public static class EjbJob implements ScheduledAction {
		private final Object ejb;

		public EjbJob(String name) throws Exception {
			Object home = ServiceLocator.getHome(name, EJBHome.class);
			ejb = home.getClass().getMethod("create").invoke(home);
		}

		/**
		 * Calls a public no-argument method of the bean and returns its result.
		 */
		public Object invokeMethod(String method) throws Exception {
			return ejb.getClass().getMethod(method).invoke(ejb);
		}

		@Override
		public void onTime(ScheduledActionContext ctx) throws Exception {
			invokeMethod("onTime");
		}
	}
}
