package br.com.meldaria.cluster;

/**
 * Acesso ao cluster. Esta instalação roda num só nó: não há cluster configurado, e o lock
 * "distribuído" é um lock local.
 */
public class ClusterFactory {

	private static final ClusterClientLock clientLock = new ClusterClientLock();

	public static boolean isClusterConfigured() {
		return false;
	}

	public static ClusterClientLock getClientLock() {
		return clientLock;
	}
}
