/*
 * Records the start time of each request in progress, keyed by its thread. doFilter adds the entry
 * before passing the request down the chain and removes it in finally, so finished or failed
 * requests leave the map. A daemon timer, started when the class loads, prints the current stack
 * of any request over the limit to stderr, once per request.
 */
package br.com.meldaria.dwf.controller.servlet;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Used by AnyURLFilter when -Dsw.epoll.hang.detector=true: a request still running after LIMITE_MS has
 * the stack of its thread written once to stderr, to find threads hung in socket I/O.
 */
public class EPollHangDetector {

	private static final long LIMITE_MS = 60000;

	private static final Map<Thread, Long> emAndamento = new ConcurrentHashMap<Thread, Long>();

	static {
		// The first check runs after 60 s and then every 10 s (LIMITE_MS / 6), so a request is
		// reported at most about 10 s after it passes the limit.
		new Timer("EPollHangDetector", true).schedule(new TimerTask() {
			public void run() {
				verificar();
			}
		}, LIMITE_MS, LIMITE_MS / 6);
	}

	public static void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		Thread thread = Thread.currentThread();
		emAndamento.put(thread, System.currentTimeMillis());
		try {
			chain.doFilter(request, response);
		} finally {
			emAndamento.remove(thread);
		}
	}

	private static void verificar() {
		long agora = System.currentTimeMillis();
		for (Map.Entry<Thread, Long> entry : emAndamento.entrySet()) {
			// The conditional replace succeeds only while the entry still holds this start time,
			// so a request that has ended, or a new one on the same thread, is not reported. Once
			// the entry is set to Long.MAX_VALUE, agora - inicio is negative and it is never
			// reported again.
			long inicio = entry.getValue();
			// Long.MAX_VALUE marks a request already reported.
			if (agora - inicio > LIMITE_MS && emAndamento.replace(entry.getKey(), inicio, Long.MAX_VALUE)) {
				Thread thread = entry.getKey();
				StringBuilder msg = new StringBuilder("[EPollHangDetector] requisicao parada ha ")
						.append((agora - inicio) / 1000).append("s na thread ").append(thread.getName());
				for (StackTraceElement frame : thread.getStackTrace()) {
					msg.append("\n\tat ").append(frame);
				}
				System.err.println(msg);
			}
		}
	}
}
