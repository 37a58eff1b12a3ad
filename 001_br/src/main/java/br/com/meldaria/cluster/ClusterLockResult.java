package br.com.meldaria.cluster;

/**
 * Resultado de um pedido de lock distribuído.
 */
public enum ClusterLockResult {
	CLUSTER_LOCK_ACQUIRED, CLUSTER_LOCK_FAILED
}
