/*
 * Compiles a pattern with either java.util.regex or RE2J and hands out matcher wrappers that
 * report to one shared background monitor. The engine is chosen at compile time from an explicit
 * argument, then the meldaria.regex.implementacao system property, then java.util.regex. matcher
 * uses that same engine for every input. The monitor records the running operation of each thread
 * in a lock-guarded map. A daemon thread, started when the class loads, wakes periodically, prints
 * a dump for operations running past one time limit, and stops tracking those past a longer one.
 */
package com.meldaria.util.regex;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Classe que permite escolher a implementação de regex (java.util.regex ou RE2J), inclusive pela propriedade de sistema
 * 'meldaria.regex.implementacao'.
 * 
 */

public class Regex
{

	public static final String KEYPROP_REGEX_IMPL = "meldaria.regex.implementacao";
	public static final String IMPL_JAVA = "java.util.regex";
	public static final String IMPL_RE2J = "com.google.re2j";

	/**
	 * One monitor instance is shared by every Regex and by every matcher they create.
	 */
	private static RegexMonitorRunnable regexMonitor = new RegexMonitorRunnable();
	private String regex;
	private String impl;
	private int flags;
	private Pattern pRe2j;

	private java.util.regex.Pattern pJava;

	/**
	 * Daemon status lets the JVM exit while the monitor thread is still waiting.
	 */
	static
	{
		Thread t = new Thread(regexMonitor, "Monitor Regex");
		t.setDaemon(true);
		t.start();
	}

	private Regex()
	{

	}

	/**
	 * Any implementacao other than exactly IMPL_RE2J compiles with java.util.regex, yet the given
	 * string is still kept in impl.
	 */
	public static Regex compile(String regex, int flags, String implementacao)
	{
		if (implementacao == null)
		{
			implementacao = System.getProperty(KEYPROP_REGEX_IMPL);
		}

		if (implementacao == null)
		{
			// utiliza a implementação padrão do Java
			implementacao = IMPL_JAVA;
		}

		Regex r = new Regex();
		r.regex = regex;
		// Callers always pass flags in java.util.regex terms and they are translated only for
		// RE2J; e.g. CASE_INSENSITIVE | DOTALL becomes RE2J's flags of the same names.
		r.flags = implementacao.equals(IMPL_RE2J) ? Regex.convertToRe2jFlags(flags) : flags;
		r.impl = implementacao;

		if (IMPL_RE2J.equals(r.impl))
			r.pRe2j = Pattern.compile(r.regex, r.flags);
		else
			r.pJava = java.util.regex.Pattern.compile(r.regex, r.flags);

		return r;
	}

	public static Regex compile(String regex, int flags)
	{
		return compile(regex, flags, null);
	}

	public static Regex compile(String regex)
	{
		return compile(regex, 0, null);
	}

	/**
	 * Each call builds a new matcher wrapper over the shared monitor, so one Regex can serve many
	 * inputs.
	 */
	public RegexMatcher matcher(CharSequence input)
	{
		RegexMatcher m = null;

		if (IMPL_RE2J.equals(this.impl))
		{
			Matcher mRe2j = this.pRe2j.matcher(input);
			m = new RegexMatcherRe2j(input, mRe2j, regexMonitor,IMPL_RE2J);
		}
		else
		{

			java.util.regex.Matcher mJava = this.pJava.matcher(input);
			m = new RegexMatcherJava(input, mJava, regexMonitor,IMPL_JAVA);
		}

		return m;
	}

	public static interface MonitoredCall
	{
		public Object doIt();
	}

	public static interface RegexMonitor
	{
		public Object monitore(String regex, CharSequence input, String impl, MonitoredCall call);
	}

	/**
	 * Monitor que acompanha o tempo de execução das expressões regulares. As que excedem o limite de dump são
	 * registradas no console com o stack trace da thread; as que excedem o limite de execução deixam de ser
	 * acompanhadas.
	 * 
	 */
	static class RegexMonitorRunnable implements RegexMonitor, Runnable
	{

		/**
		 * Both limits are milliseconds, read once from system properties when this class
		 * initializes and defaulting to 3000 and 120000; a non-numeric value makes initialization
		 * fail.
		 */
		private static final long LIMITE = Long.parseLong(System.getProperty("skw.regex.dumplimit", "3000"));
		private static final long RUN_LIMITE = Long.parseLong(System.getProperty("skw.regex.runlimit", "120000"));

		/**
		 * Keyed by thread name and id, so each thread has at most one tracked operation; it is a
		 * plain HashMap, so every access holds lock.
		 */
		private Map<String, RegexOperation> operations = new HashMap<String, RegexOperation>();

		private Lock lock = new ReentrantLock();
		private Condition conditionLock = lock.newCondition();

		@Override
		public Object monitore(String regex, CharSequence input, String impl, MonitoredCall call)
		{
			// A nested monitored call on the same thread replaces the outer entry under the same
			// key, and the inner call's cleanup then removes it.
			Thread t = Thread.currentThread();
			String key = t.getName() + ":" + t.getId();
			RegexOperation rop = new RegexOperation(regex, input, t,impl);
			lock.lock();
			try
			{
				regexMonitor.operations.put(key, rop);
				// Signalling wakes the monitor thread if it is waiting for work.
				conditionLock.signal();
			}
			finally
			{
				lock.unlock();
			}

			try
			{
				return call.doIt();
			}
			finally
			{
				// Runs even when doIt throws, so a finished or failed call never stays in the map.
				lock.lock();
				try
				{
					// sinaliza para o monitor que esta operação morreu.
					rop.active.set(false);
					regexMonitor.operations.remove(key);
					conditionLock.signal();
				}
				finally
				{
					lock.unlock();
				}
			}

		}

	

		@Override
		public void run()
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					Collection<RegexOperation> localCopy = null;

					lock.lock();
					try
					{
						// await returns after a signal or after LIMITE ms, and the loop keeps
						// waiting while there is nothing to inspect.
						while (true)
						{
							conditionLock.await(LIMITE, TimeUnit.MILLISECONDS);
							if (!regexMonitor.operations.isEmpty())
								break;
						}
						// The copy is inspected outside the lock, so monitored threads can
						// register and finish while stack traces are printed.
						localCopy = new ArrayList<RegexOperation>(regexMonitor.operations.values());
					}
					finally
					{
						lock.unlock();
					}

					if (localCopy != null)
					{
						long now = System.currentTimeMillis();
						for (RegexOperation op : localCopy)
						{
							// With the defaults, an operation started at time 0 is dumped once on
							// a pass at 3500 ms, then reported and dropped on a pass after 120000
							// ms.
							if (now - op.start > LIMITE)
							{
	
								// dumped is read and written only by this thread; checking active
								// skips operations that finished after the copy was taken.
								if (!op.dumped && op.active.get())
								{
									System.out.println("****************************************************");
									System.out.println("Regex limite overhead: " + op.owner.getName());
									System.out.println("Pattern:  " + op.regex);
									System.out.println("Input:  [" + op.input.toString() + "]");
									System.out.println("Implementation:  [" + op.impl + "]");
									System.out.println("\n");

									for (StackTraceElement element : op.owner.getStackTrace())
										System.out.println("\t" + element.toString());

									System.out.println("****************************************************");
									op.dumped = true;
								}

								// Passing the run limit only ends tracking; the owner thread is
								// not interrupted or stopped here.
								if (now - op.start > RUN_LIMITE)
								{
									if (op.active.get())
									{
										System.out.println("****************************************************");
										System.out.println("Regex thread finalized: " + op.owner.getName());
										System.out.println("Pattern:  " + op.regex);
										System.out.println("Input:  [" + op.input.toString() + "]");
										System.out.println("Implementation:  [" + op.impl + "]");
										System.out.println("****************************************************");
									}
									
									lock.lock();
									try
									{
										String key = op.owner.getName() + ":" + op.owner.getId();
										// The identity check stops this pass from removing a newer
										// operation that the same thread stored under the same
										// key.
										if (regexMonitor.operations.get(key) == op)
											regexMonitor.operations.remove(key);
										conditionLock.signal();
									}
									finally
									{
										lock.unlock();
									}
									
								}
							}
						}
					}
					Thread.yield();
				}
			}
			catch (Exception e)
			{
				// An interrupt during await arrives here as InterruptedException and ends the
				// monitor thread for good.
				e.printStackTrace();
			}
			finally
			{

				System.out.println(Thread.currentThread().getName() + " finalized!");
			}

		}

	}

	private static class RegexOperation
	{
		private long start;
		private Thread owner;
		private boolean dumped;
		private String regex;
		private CharSequence input;
		private String impl;
		/**
		 * Cleared by the monitored thread when its call ends and read by the monitor thread, hence
		 * atomic.
		 */
		private AtomicBoolean active = new AtomicBoolean(true);

		public RegexOperation(String regex, CharSequence input, Thread t,String impl)
		{
			this.regex = regex;
			this.input = input;
			this.owner = t;
			this.start = System.currentTimeMillis();
			this.impl = impl;
		}
	}

	/**
	 * Converte flags de java.util.regex.Pattern para as flags equivalentes da RE2J.
	 */
	private static int convertToRe2jFlags(int flag)
	{
		// Only case-insensitive, multiline and dotall carry over; every other java.util.regex flag
		// bit is dropped.
		int realValue = 0;
		if ((flag & java.util.regex.Pattern.CASE_INSENSITIVE) != 0)
			realValue |= Pattern.CASE_INSENSITIVE; // RE2J: case insensitive

		if ((flag & java.util.regex.Pattern.MULTILINE) != 0)
			realValue |= Pattern.MULTILINE; // RE2J: multiline

		if ((flag & java.util.regex.Pattern.DOTALL) != 0)
			realValue |= Pattern.DOTALL; // RE2J: dotall

		return realValue;

	}
}
