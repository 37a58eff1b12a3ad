package br.com.meldaria.dwf.controller.servlet;

import br.com.meldaria.dwf.controller.servlet.module.JobManager;
import br.com.meldaria.module.DefaultBootModuleCallback;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Inicia o módulo quando a aplicação web sobe e o encerra quando ela desce, pelo callback de boot (context-param
 * module.boot.callback, padrão DefaultBootModuleCallbackImpl) com o contexto module.ctx (ausente: o núcleo MGE, que
 * também inicia os agendadores baseados no Quartz e os para no fim).
 */
public class BootModuleContextListener implements ServletContextListener {
	private DefaultBootModuleCallback callback;
	private String ctx;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		String classe = event.getServletContext().getInitParameter("module.boot.callback");
		ctx = event.getServletContext().getInitParameter("module.ctx");
		try {
			callback = (DefaultBootModuleCallback) Class.forName(classe != null ? classe : "br.com.meldaria.dwf.controller.servlet.module.DefaultBootModuleCallbackImpl",
					true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Callback de boot do módulo inválido: " + classe, e);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("module.ctx", ctx);
		callback.initModule(params);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (callback != null) {
			callback.stopStop(ctx);
		}
		if (ctx == null) {
			JobManager.stopJobs();
		}
	}
}
