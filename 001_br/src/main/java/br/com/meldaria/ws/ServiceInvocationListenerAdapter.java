package br.com.meldaria.ws;

/**
 * Ouvinte das chamadas de serviço: o HttpServiceBroker chama beforeExecute antes de cada método do serviço.
 */
public class ServiceInvocationListenerAdapter {
	public void beforeExecute(ServiceContext ctx) throws Exception {
	}
}
