package br.com.meldaria.cluster;

/**
 * Falha numa operação de cluster.
 */
public class ClusterException extends Exception {

	public ClusterException(String message) {
		super(message);
	}
}
