// Stands in for the scheduler library org.cuckoo.core (not served anywhere).
package org.cuckoo.core;

/**
 * A job's Java action: a class with a public no-argument constructor, run at each trigger.
 */
public interface ScheduledAction {
	void onTime(ScheduledActionContext ctx) throws Exception;
}
