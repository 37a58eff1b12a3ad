package br.com.meldaria.module;

import java.util.Map;

/**
 * Called when a module of the application starts and stops.
 */
public interface DefaultBootModuleCallback {
	/**
	 * params: "module.ctx" (String, may be null) and "module.jobs" (Map&lt;Integer, Map&lt;String, Object&gt;&gt;, may be null).
	 */
	void initModule(Map<String, Object> params);

	void initModule(String ctx);

	void stopStop(String ctx);
}
