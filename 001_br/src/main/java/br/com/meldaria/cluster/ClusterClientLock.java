package br.com.meldaria.cluster;

import java.util.HashSet;
import java.util.Set;

/**
 * Lock por id para um único nó: quem pede um id já tomado espera até a liberação ou o timeout.
 * A liberação pode vir de qualquer thread.
 */
public class ClusterClientLock {

	private final Set<String> locked = new HashSet<String>();

	/** timeout em ms; zero ou negativo espera sem limite. */
	public ClusterLockResult lock(String id, long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (locked) {
			try {
				while (locked.contains(id)) {
					if (timeout <= 0) {
						locked.wait();
					} else {
						long remaining = deadline - System.currentTimeMillis();
						if (remaining <= 0) {
							return ClusterLockResult.CLUSTER_LOCK_FAILED;
						}
						locked.wait(remaining);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return ClusterLockResult.CLUSTER_LOCK_FAILED;
			}
			locked.add(id);
			return ClusterLockResult.CLUSTER_LOCK_ACQUIRED;
		}
	}

	public void release(String id) {
		synchronized (locked) {
			locked.remove(id);
			locked.notifyAll();
		}
	}
}
