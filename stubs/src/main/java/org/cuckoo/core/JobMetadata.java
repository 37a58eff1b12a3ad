// Stands in for the scheduler library org.cuckoo.core (not served anywhere).
package org.cuckoo.core;

/**
 * What the scheduler needs of one job. actionType 0 runs the ScheduledAction, 1 runs targetName
 * as SQL; triggerType 1 is an interval ("sec:10", "min:1", "hour:24"), 0 a Quartz cron
 * expression; txType 0 runs inside a transaction; loginData is the CODUSU to log in as. Only
 * PT_BR exists, so the locale is not kept.
 */
public class JobMetadata {
	private final String uid;
	private final int actionType;
	private String description;
	private String targetName;
	private int triggerType;
	private String triggerExp;
	private int txType;
	private String loginData;
	private String dataSourceName;
	private String typeAuthorization;
	private boolean internal;
	private boolean openJapeSession;
	private Boolean canFinalize = true;
	private ScheduledAction jobAction;

	public JobMetadata(String uid, int actionType, SchedulerRuntime.Locale locale) {
		this.uid = uid;
		this.actionType = actionType;
	}

	public String getUid() {
		return uid;
	}

	public int getActionType() {
		return actionType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerExp() {
		return triggerExp;
	}

	public void setTriggerExp(String triggerExp) {
		this.triggerExp = triggerExp;
	}

	public int getTxType() {
		return txType;
	}

	public void setTxType(int txType) {
		this.txType = txType;
	}

	public String getLoginData() {
		return loginData;
	}

	public void setLoginData(String loginData) {
		this.loginData = loginData;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getTypeAuthorization() {
		return typeAuthorization;
	}

	public void setTypeAuthorization(String typeAuthorization) {
		this.typeAuthorization = typeAuthorization;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setIsInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isOpenJapeSession() {
		return openJapeSession;
	}

	public void setOpenJapeSession(boolean openJapeSession) {
		this.openJapeSession = openJapeSession;
	}

	/**
	 * When true, stopping the job also interrupts a run in progress.
	 */
	public Boolean getCanFinalize() {
		return canFinalize;
	}

	public void setCanFinalize(Boolean canFinalize) {
		this.canFinalize = canFinalize;
	}

	public ScheduledAction getJobAction() {
		return jobAction;
	}

	public void setJobAction(ScheduledAction jobAction) {
		this.jobAction = jobAction;
	}
}
