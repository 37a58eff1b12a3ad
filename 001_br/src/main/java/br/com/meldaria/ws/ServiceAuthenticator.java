package br.com.meldaria.ws;

/**
 * Autenticação das chamadas de serviço feitas pelo HttpServiceBroker.
 */
public interface ServiceAuthenticator {
	public boolean isAuthenticated(ServiceContext ctx);

	public void setupContext(ServiceContext ctx) throws Exception;

	public void clearContext();

	public boolean checkValidity(String resourceId, String sessionId) throws Exception;
}
