package br.com.meldaria.modelcore.profile;

import java.util.Map;

/**
 * Período de avaliação do aplicativo móvel (dashboards), que o servidor de licenças registra. Sem ele aqui
 * (SASComm recusa), nenhuma avaliação é concedida: todo aparelho conta como registrado e expirado.
 */
public class DashboardAppTrial {
	private static final DashboardAppTrial instance = new DashboardAppTrial();

	public static DashboardAppTrial getInstance() {
		return instance;
	}

	public boolean hasEntry(String fileName) {
		return true;
	}

	public boolean hasExpired(String fileName) {
		return true;
	}

	public void criaRegistro(Map<String, String> propResource) throws Exception {
		throw new Exception("Servidor de licenças indisponível: período de avaliação não registrado.");
	}
}
