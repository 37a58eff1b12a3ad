/*
 * Before each service runs, records the service name as an operation property and sets the
 * transaction manager's timeout to the configured session transaction timeout.
 */
package br.com.meldaria.dwf.services;

import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceInvocationListenerAdapter;

public class DefaultSPInterceptor extends ServiceInvocationListenerAdapter
{
	public void beforeExecute(ServiceContext ctx) throws Exception
	{
		SnkFlightRecorder.getSingleton().addOperationProperty("service-name", ctx.getServiceName());
		TXManagerUtil.lookup().setTransactionTimeout(SessionManager.Timeout.getInstance().getTransactionTimeout());

	}
}
