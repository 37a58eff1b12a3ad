/*
 * Gives out named in-process locks as LockHandle objects, using one of two strategies fixed at
 * class load by USE_STRIPED_LOCKS. The default striped mode keeps a ReentrantLock per key in a
 * concurrent map. The other mode keeps one synchronized map of current holders and uses wait and
 * notifyAll on it. In striped mode, when a cluster is configured, a distributed lock is also taken
 * after the local one, and it is released together with the local one. Two daemon threads started
 * in the static block discard idle unlocked entries and interrupt threads reported as deadlocked.
 * A reentrant request from the owning thread returns a handle with isNew false, and releasing that
 * handle does nothing, so only the first handle really frees the lock.
 */
package com.meldaria.util;

import br.com.meldaria.cluster.ClusterException;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.ClusterLockResult;
import br.com.meldaria.util.concurrent.LazyReference;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock implements Serializable {

	/** Indica que na concorrencia deve-se usar Stripedlock fazendo uso da lib do concurrent jdk5 **/
	public final static boolean USE_STRIPED_LOCKS;

	/**
	 * Used in non-striped mode only: maps each resource id to the LockHandle that holds it, and
	 * its monitor is where waiting threads block.
	 */
	private final static Map lockedRes = new HashMap();

	/** Entradas de lock por recurso, usadas quando USE_STRIPED_LOCKS esta ativo **/
	private final static ConcurrentMap<String, LazyReference<LockEntry>> locks = new ConcurrentHashMap<String, LazyReference<LockEntry>>(
			64, 0.75f, 128);

	/**
	 * Defaults to 300000 ms. An entry that has been unlocked and untouched for longer than this
	 * may be removed by the cleaner.
	 */
	private static final long STALE_LOCK_MAX_AGE = Long.parseLong(System.getProperty("skw.stale.lock.max.age", "300000"));

	private static final long DEAD_LOCK_SCANNING_INTERVAL;

	/**
	 * With the default this is 150000 ms, so an idle entry disappears between 300 and 450 seconds
	 * after it was last touched.
	 */
	private static final long STALE_LOCK_CLEANER_INTERVAL = STALE_LOCK_MAX_AGE / 2;

	static {
		DEAD_LOCK_SCANNING_INTERVAL = Long.parseLong(System.getProperty("skw.deadlock.scanning.interval", "10000"));
		USE_STRIPED_LOCKS = Boolean.valueOf(System.getProperty("skw.use.striped.locks", "true"));

		// The threads are daemons so they do not keep the JVM alive, and they start only in
		// striped mode, where the map they scan is used.
		if (USE_STRIPED_LOCKS) {
			Thread t = new Thread(new StaleLockCleaner(), "StaleLockCleaner task");
			t.setDaemon(true);
			t.start();
			Thread t2 = new Thread(new StripedLockDeadlockScanner(), "StripedLockDeadlockScanner task");
			t2.setDaemon(true);
			t2.start();
		}
	}

	/**
	 * A LockEntry is the per-key entry stored in locks. Its valid flag and the cleaner's age check
	 * are coordinated by synchronizing on the entry itself.
	 */
	private static class LockEntry {
		// momento do ultimo uso, para descartar entradas antigas
		AtomicLong lastTouchTime;
		ReentrantLock lockRef;
		// false quando a entrada foi descartada e nao deve mais ser usada
		boolean valid;
		/**
		 * Lets the cleaner remove this entry from locks by its key.
		 */
		private String lockKey;

		LockEntry() {
			this.lastTouchTime = new AtomicLong(System.currentTimeMillis());
			// The subclass is used so that a timed-out acquire can report which thread owns the
			// lock.
			this.lockRef = new SnkReentrantLock();
			this.valid = true;
		}
	}

	/**
	 * Makes ReentrantLock's protected getOwner available to the timeout diagnostics.
	 */
	private static class SnkReentrantLock extends ReentrantLock {
		public Thread getThreadOwner() {
			return getOwner();
		}
	}

	/**
	 * Records the creating thread and an Exception so that toString can later show where the lock
	 * was requested. stripedLock stays null in non-striped mode.
	 */
	public static class LockHandle implements Serializable {
		String resourceId;
		String callerStackTrace;
		Exception exceptionOnCallerContext;
		Map<String, Object> properties;
		ReentrantLock stripedLock;
		boolean isNew = true;
		Thread owner;

		LockHandle(String resourceId) {
			this(resourceId, null);
		}

		public boolean isNew() {
			return isNew;
		}

		public Thread getOwner() {
			return owner;
		}

		public boolean isHoldByThisThread() {
			return stripedLock.isHeldByCurrentThread();
		}

		LockHandle(String resourceId, ReentrantLock stripedLock) {
			this.resourceId = resourceId;
			this.stripedLock = stripedLock;
			exceptionOnCallerContext = new Exception();
			owner = Thread.currentThread();
		}

		public void release() {
			release(true);
		}

		/** 
		 * @param isReleaseFromCluster Indica, caso haja cluster configurado, se o lock distribuido tambem deve ser liberado.
		 */
		public void release(boolean isReleaseFromCluster) {
			if (!isNew) { // handle reentrante: quem obteve o lock primeiro o libera
				return;
			}
			if (stripedLock != null) {
				// ReentrantLock.unlock throws IllegalMonitorStateException unless it is called by
				// the thread that holds the lock, so a striped handle has to be released on the
				// acquiring thread.
				stripedLock.unlock();
				// getStripedLock passes false when the distributed lock was never obtained, so
				// only the local lock is freed.
				if (ClusterFactory.isClusterConfigured() && isReleaseFromCluster) {
					ClusterFactory.getClientLock().release(resourceId);
				}
			} else if (isNew) {// somente quem criou a entrada a remove
				synchronized (lockedRes) {
					// Removing the holder and calling notifyAll wakes the threads waiting in
					// getNonStripedLock so they can check the map again.
					lockedRes.remove(resourceId);
					lockedRes.notifyAll();
				}
			}
		}

		public String toString() {
			// The stack trace text is built once on the first call and then cached in
			// callerStackTrace.
			if (callerStackTrace == null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
				PrintStream ps = new PrintStream(bout);
				exceptionOnCallerContext.printStackTrace(ps);
				ps.flush();
				callerStackTrace = bout.toString();
			}
			StringBuffer buf = new StringBuffer();
			buf.append("ResourceLock id = ").append(resourceId).append("\nCalling Stack:\n").append(callerStackTrace);
			return buf.toString();
		}

		public void putProperty(String name, Object value) {
			// The map is created on the first put and is not synchronized.
			if (properties == null) {
				properties = new HashMap<String, Object>();
			}

			properties.put(name, value);
		}

		public Object getProperty(String name) {
			return properties == null ? null : properties.get(name);
		}
	}

	public static class StaleLockCleaner implements Runnable {
		public void run() {
			try {
				// Scans a copy of the entries so that removals during the loop do not affect the
				// iteration. Any exception, including the InterruptedException from sleep, ends
				// the thread.
				while (true && !Thread.currentThread().isInterrupted()) {
					Thread.sleep(STALE_LOCK_CLEANER_INTERVAL);
					Collection<LazyReference<LockEntry>> localCopy = new ArrayList<LazyReference<LockEntry>>(
							locks.values());
					long now = System.currentTimeMillis();
					for (LazyReference<LockEntry> lle : localCopy) {
						LockEntry le = lle.get();
						// Example: last touched at 1000, maximum age 300000, now 300500; 301000 >=
						// 300500, so the entry is kept.
						if (le.lastTouchTime.get() + STALE_LOCK_MAX_AGE >= now) {
							continue;
						}
						if (le.lockRef.isLocked()) {
							continue;
						}
						// Both checks are repeated under the entry's monitor because
						// getStripedLock refreshes lastTouchTime under that same monitor, so an
						// entry being acquired is not invalidated. Setting valid to false makes a
						// thread that already fetched the entry retry with a new one.
						synchronized (le) {
							if (le.lastTouchTime.get() + STALE_LOCK_MAX_AGE >= now) {
								continue;
							}
							if (le.lockRef.isLocked()) {
								continue;
							}
							le.valid = false;
							locks.remove(le.lockKey);
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * findDeadlockedThreads covers threads deadlocked on object monitors and on ownable
	 * synchronizers such as ReentrantLock. The scanner interrupts those threads.
	 */
	public static class StripedLockDeadlockScanner implements Runnable {
		public void run() {
			try {
				ThreadGroup tGroup = Thread.currentThread().getThreadGroup();
				ThreadGroup rootTGroup = tGroup;
				// Climbs to the root thread group so that enumerate can see threads from every
				// group.
				while ((tGroup = tGroup.getParent()) != null) {
					rootTGroup = tGroup;
				}
				ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
				while (true && !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(DEAD_LOCK_SCANNING_INTERVAL);
						long[] ids = threadMXBean.findDeadlockedThreads();
						if (ids != null && ids.length > 0) {
							System.out.println(
									"[StripedLockDeadlockScanner] Deadlock encontrado. Enviando o sinal de interrupção para "
											+ ids.length + " Threads...");
							// activeCount is only an estimate, so the array gets 20% extra slots;
							// for example, 50 active threads gives 60 slots.
							Thread[] allThreads = new Thread[(int) (rootTGroup.activeCount() * 1.2)];
							rootTGroup.enumerate(allThreads);
							int interruptedThreads = 0;
							for (Long threadId : ids) {
								for (Thread t : allThreads) {
									if (t.getId() == threadId) {
										// An interrupt lets a thread that is blocked in
										// lockInterruptibly leave with an InterruptedException.
										t.interrupt();
										interruptedThreads++;
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static LockHandle getLockOnObjectReference(Object o, long timeout) {
		if (o == null) {
			throw new NullPointerException("Null mutex on getLockOnObjectReference()");
		}

		// The key is built from System.identityHashCode, so the lock follows object identity
		// rather than equals. A null handle is only possible after a timeout, which is turned into
		// an exception.
		LockHandle hnd = getLock("__objeticid:" + System.identityHashCode(o), timeout);

		if (hnd == null) {
			throw new IllegalStateException("Could not lock object in " + timeout + " ms.");
		}

		return hnd;
	}

	/** Obtem o lock para a chave passada, bloqueando ate conseguir. **/
	public static LockHandle getLock(String resourceId) {
		// A timeout of 0 combined with waitFor means waiting with no time limit.
		return getLock(resourceId, 0, true);
	}

	public static boolean isLocked(String resourceName) {
		if (USE_STRIPED_LOCKS) {
			LazyReference<LockEntry> lockLr = locks.get(resourceName);
			LockEntry le = null;
			// Calling get() on the reference may build the entry. The method returns true only for
			// a valid entry whose lock is held by some thread.
			if (lockLr != null && (le = lockLr.get()).valid && le.lockRef.isLocked()) {
				return true;
			}
			return false;
		} else {
			synchronized (lockedRes) {
				try {
					return lockedRes.containsKey(resourceName);
				} finally {
					lockedRes.notifyAll();
				}
			}
		}
	}

	public static LockHandle getCurretLockHandle(String resourceName) {
		if (USE_STRIPED_LOCKS) {
			throw new RuntimeException("Operação não suportada para StripedLocks");
		}

		synchronized (lockedRes) {
			return (LockHandle) lockedRes.get(resourceName);
		}
	}

	public static LockHandle getLock(String resourceId, boolean waitFor) {
		return getLock(resourceId, 0, waitFor);
	}

	public static LockHandle getLock(String resourceId, long timeout) {
		return getLock(resourceId, timeout, true);
	}

	public static LockHandle getLock(String resourceId, long timeout, boolean waitFor) {
		return USE_STRIPED_LOCKS ? getStripedLock(resourceId, timeout, waitFor)
				: getNonStripedLock(resourceId, timeout, waitFor);
	}

	/** Este metodo não recomenda ser usado na atualidade, por ser
	 *  mais sujeita a contenção por possuir apenas um synchronized
	 *  global para todos os locks pedidos. **/
	private static LockHandle getNonStripedLock(String resourceId, long timeout, boolean waitFor) {
		try {
			LockHandle lk = null;
			synchronized (lockedRes) {
				lk = (LockHandle) lockedRes.get(resourceId);

				// a propria thread ja possui o lock: devolve um handle que nao o libera
				if (lk != null && lk.owner != null && lk.owner.getId() == Thread.currentThread().getId()) {
					lk = new LockHandle(resourceId);
					lk.isNew = false;
					return lk;
				}

				long doUntil = System.currentTimeMillis() + timeout;

				while (lockedRes.containsKey(resourceId)) {
					if (waitFor) {
						// With timeout 0, wait(0) blocks until notifyAll. With a positive timeout
						// such as 500 ms, the loop waits again after each wake-up until the clock
						// passes doUntil, and then it returns null.
						if (timeout <= 0 || System.currentTimeMillis() <= doUntil) {
							lockedRes.wait(timeout);
						} else {
							// tempo esgotado
							return null;
						}
					} else {
						return null;
					}
				}
				lk = new LockHandle(resourceId);
				lockedRes.put(resourceId, lk);
			}
			return lk;
		} catch (Exception e) {
			// Exceptions such as an InterruptedException from wait are wrapped, with the original
			// exception kept as the cause.
			IllegalStateException error = new IllegalStateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/** Obtem o lock usando uma entrada de lock propria para cada recurso. **/
	private static LockHandle getStripedLock(final String resourceId, long timeout, boolean waitFor) {
		try {
			while (true) {

				// Obtendo ou criando a entrada do lock da chave passada
				LazyReference<LockEntry> newLrle = new LazyReference<LockEntry>(LockEntry.class) {
					@Override
					protected LockEntry create() throws Exception {
						LockEntry le = new LockEntry();
						le.lockKey = resourceId;
						return le;
					}
				};

				LazyReference<LockEntry> oldLrle = locks.putIfAbsent(resourceId, newLrle);
				LazyReference<LockEntry> lrle = oldLrle != null ? oldLrle : newLrle;

				LockEntry le = lrle.get();

				if (le.lockRef.isHeldByCurrentThread()) { // lock reentrante da propria thread
					LockHandle lh = new LockHandle(resourceId, le.lockRef);
					lh.isNew = false;
					return lh;
				}

				synchronized (le) {
					// An invalid entry has already been removed from locks, so the retry after 10
					// ms stores a fresh entry for the key.
					if (!le.valid) {
						// entrada descartada pelo StaleLockCleaner, tentar novamente
						Thread.sleep(10);
						continue;
					}
					le.lastTouchTime.set(System.currentTimeMillis());
				}

				// The no-wait path tries the cluster lock with only 10 ms. If that fails, the
				// local lock is unlocked and null is returned, so nothing stays held.
				if (!waitFor) {
					if (le.lockRef.tryLock()) {
						try {
							if (ClusterFactory.isClusterConfigured()) {
								tryDistributedLock(resourceId, 10L);
							}
							return new LockHandle(resourceId, le.lockRef);
						} catch (Exception e) {
							e.printStackTrace();
							le.lockRef.unlock();
							return null;
						}
					}
					return null;
				} else if (timeout <= 0) {
					// Waits with no time limit but can be interrupted, so the deadlock scanner's
					// interrupt ends up as the RuntimeException thrown below.
					le.lockRef.lockInterruptibly();	
				} else {					
					// On a timeout, the owner's name, id, state and stack are printed to standard
					// output before null is returned.
					if (!le.lockRef.tryLock(timeout, TimeUnit.MILLISECONDS)) {
						// registra a pilha da thread dona do lock
						if (le.lockRef instanceof SnkReentrantLock) {
							Thread tOwner = ((SnkReentrantLock) le.lockRef).getThreadOwner();
							if (tOwner != null) {
								StackTraceElement[] ste = tOwner.getStackTrace();
								StringBuffer stackBuf = new StringBuffer();
								for (int i = 0; i < ste.length; i++) {
									stackBuf.append("\n").append(ste[i].toString());
								}
								System.out.println("****lock timeout " + resourceId);
								System.out.println(tOwner.getName() + " id: " + tOwner.getId() + " state: "
										+ tOwner.getState());
								System.out.println(stackBuf.toString());
								System.out.println("****");
							}
						}
						return null;
					}
				}

				LockHandle lh = new LockHandle(resourceId, le.lockRef);

				try {
					if (ClusterFactory.isClusterConfigured()) {
						// The cluster lock uses the same timeout. If it fails, only the local lock
						// is released, because release(false) skips the cluster.
						tryDistributedLock(resourceId, timeout);
					}
					return lh;
				} catch (Exception e) {
					lh.release(false);
					return null;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Obtem o lock distribuido no cluster; lanca ClusterException se nao conseguir. **/
	private static void tryDistributedLock(String resourceId, long timeout) throws ClusterException {
		ClusterLockResult lockResult = ClusterFactory.getClientLock().lock(resourceId, timeout);
		// Only CLUSTER_LOCK_FAILED counts as a failure; any other result is accepted as acquired.
		if (lockResult == ClusterLockResult.CLUSTER_LOCK_FAILED) {
			throw new ClusterException("Não foi possível obter o lock distribuído para o resourceId: " + resourceId);
		}
	}

	
	/** Libera o lock, se houver. **/
	public static void release(LockHandle lk) {
		if (lk != null) {
			lk.release();
		}
	}

	/**
	 * Works in non-striped mode only. It copies the map under its monitor and returns the held
	 * keys, each with a null value.
	 */
	public static Map getLockedResourceskeys() {
		if (USE_STRIPED_LOCKS) {
			throw new RuntimeException("Operação não suportada para StripedLocks");
		}

		Map res = new HashMap();
		Map iterateMap = new HashMap();

		synchronized (lockedRes) {
			iterateMap.putAll(lockedRes);
			lockedRes.notifyAll();
		}
		for (Iterator iterator = iterateMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			res.put(key, null);
		}
		return res;
	}

}
