/*
 * Tracks login attempts per client address in a shared in-memory set and blocks an address whose
 * rapid repeated attempts build up too large a penalty. Callers use the single eagerly created
 * instance: initOrVerifyRequestBlocked registers a new address or throws SegurancaLoginException
 * while it is blocked, verifyAttempt counts an attempt and may set the block, and
 * removeRequestAttempt drops the address's record. None of them does anything unless the
 * login.security.active system property is true.
 */
package br.com.meldaria.dwf.security;

import com.meldaria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

/**
 * Classe responsavel pelo bloqueio de ataque de força bruta pela origem da requisicao (IP)
 */
public class SegurancaLogin {

	/**
	 * These are read once when the class loads, so later property changes have no effect;
	 * TIME_UNBLOCK is in minutes and TIME_ATTEMPT_PENALTY in seconds, and a non-numeric value
	 * fails with NumberFormatException only when a check parses it.
	 */
	private static final boolean ACTIVE_LOGIN_SECURITY = Boolean
			.parseBoolean(System.getProperty("login.security.active", "false"));
	private static final String TIME_UNBLOCK = System.getProperty("login.security.time.unblock", "60");
	private static final String TIME_ATTEMPT_PENALTY = System.getProperty("login.security.time.penalty", "1");
	private static SegurancaLogin instance = new SegurancaLogin();
	/**
	 * Holds one record per client address, because SegurancaLoginInfo bases equality and hash on
	 * the address alone; each record keeps its counters and flags between requests.
	 */
	private HashSet<SegurancaLoginInfo> listOfInstances = new HashSet<SegurancaLoginInfo>();

	private SegurancaLogin() {
	};

	/**
	 * Retorna a instancia de SegurancaLogin
	 */
	public static SegurancaLogin getInstance() {
		return instance;
	}

	/**
	 * Responsável pela verificacao da origem da requisicao e retorna se uma origem
	 * da requisicao está bloqueada.
	 * 
	 * @param request requisicao http
	 * @throws SegurancaLoginException excecao lancada caso a origem da requisicao
	 *                                 esteja bloqueada.
	 */
	public synchronized void initOrVerifyRequestBlocked(HttpServletRequest request) throws SegurancaLoginException {
		if (!ACTIVE_LOGIN_SECURITY) {
			return;
		}
		SegurancaLoginInfo securityAttempting = getItemByRequest(request);
		// The lookup uses a probe record built from the request, so an unknown address finds
		// nothing, gets a fresh record with zero attempts, and is let through.
		if (securityAttempting == null) {
			securityAttempting = new SegurancaLoginInfo(request);
			putItem(securityAttempting);
			return;
		}
		if (securityAttempting.isBlocked()) {
			long blockedAttempt = securityAttempting.getBlockedAttempt();
			long diff = System.currentTimeMillis() - blockedAttempt;
			// With the default of 60, a block set at 10:00 is lifted by the first call at or after
			// 11:00, which also clears the penalty; the attempt count is kept.
			if (diff >= TimeUnit.MINUTES.toMillis(Integer.parseInt(TIME_UNBLOCK))) {
				securityAttempting.setBlocked(false);
				securityAttempting.setPenaltyDelay(0);
			}

			// This re-checks the penalty rather than the flag, so a block lifted just above has
			// penalty 0 and passes, while a running block throws with its unblock time,
			// blockedAttempt plus TIME_UNBLOCK minutes.
			if (securityAttempting.verifyIpBlocked()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				long timeBlocked = (blockedAttempt + TimeUnit.MINUTES.toMillis(Integer.parseInt(TIME_UNBLOCK)));
				String dateFormatted = sdf.format(new Date(timeBlocked));

				throw new SegurancaLoginException("Origem Bloqueada! Desbloqueio será liberado após " + dateFormatted + ".");
			}

		}

	}

	/**
	 * Responsável pela remocão da origem da requisicao.
	 * 
	 * @param request requisicao http
	 */
	public void removeRequestAttempt(HttpServletRequest request) {
		if (!ACTIVE_LOGIN_SECURITY) {
			return;
		}
		// An unknown address yields null here, and removing null leaves the set unchanged.
		removeItem(getItemByRequest(request));
	}

	/**
	 * Responsável pela verificacao da tentativa de acesso partindo de uma origem de
	 * requisicao.
	 * 
	 * @param request requisicao http
	 */
	public synchronized void verifyAttempt(HttpServletRequest request) {
		if (!ACTIVE_LOGIN_SECURITY) {
			return;
		}
		SegurancaLoginInfo securityAttempting = getItemByRequest(request);
		if (securityAttempting == null) {
			return;
		}
		int attempts = securityAttempting.getAttempts();
		int newAttempt = attempts + 1;

		// The first counted attempt only records its time, because there is no earlier attempt to
		// measure an interval from.
		if (attempts == 0) {
			securityAttempting.setBlocked(false);
			securityAttempting.setAttempts(newAttempt);
			securityAttempting.setLastAttempt(System.currentTimeMillis());
			return;
		}

		securityAttempting.setAttempts(newAttempt);

		long lastAttempt = securityAttempting.getLastAttempt();
		long diff = System.currentTimeMillis() - lastAttempt;

		// Se tiver uma nova tentativa dentro do tempo delimitado
		if (diff <= TimeUnit.SECONDS.toMillis(Integer.parseInt(TIME_ATTEMPT_PENALTY))) {
			// The penalty is replaced, not added, and uses the count before this attempt: with
			// defaults, rapid calls give 2, 4, 6, 8 and then 10 minutes, and 10 reaches the
			// default limit in verifyIpBlocked, so the sixth rapid call blocks.
			long newPenalty = (attempts * TimeUnit.MINUTES.toMillis(2));
			securityAttempting.setPenaltyDelay(newPenalty);
		}

		// blockedAttempt marks the start of the block, and initOrVerifyRequestBlocked measures the
		// unblock time from it.
		if (securityAttempting.verifyIpBlocked()) {
			securityAttempting.setBlocked(true);
			securityAttempting.setBlockedAttempt(System.currentTimeMillis());
		}

		securityAttempting.setLastAttempt(System.currentTimeMillis());
	}

	private void removeItem(SegurancaLoginInfo security) {
		synchronized (listOfInstances) {
			listOfInstances.remove(security);
			listOfInstances.notify();
		}
	}

	private void putItem(SegurancaLoginInfo security) {
		synchronized (listOfInstances) {
			listOfInstances.add(security);
			listOfInstances.notify();
		}
	}

	private SegurancaLoginInfo getItemByRequest(HttpServletRequest request) {
		return getItem(new SegurancaLoginInfo(request));
	}

	/**
	 * contains relies on the address-only equals; the loop then returns the stored instance,
	 * because the probe passed in carries none of the counters.
	 */
	private SegurancaLoginInfo getItem(SegurancaLoginInfo security) {
		synchronized (listOfInstances) {
			if (listOfInstances.contains(security)) {
				Iterator iterator = listOfInstances.iterator();
				SegurancaLoginInfo sec;
				while (iterator.hasNext()) {
					sec = (SegurancaLoginInfo) iterator.next();
					if (security.equals(sec)) {
						return sec;
					}
				}
			}
			listOfInstances.notify();
		}

		return null;
	}

	private static class SegurancaLoginInfo {
		// cabecalho do proxy com o IP do cliente: so e lido quando configurado (ex.: X-Forwarded-For)
		private static final String LOGIN_HEADER_PARAMETER = System.getProperty("login.security.header");
		private static final String VERIFY_TIME_IP_BLOCK = System.getProperty("login.security.time.attempt", "10");
		private int attempts;
		private long lastAttempt;
		private long penaltyDelay; // delay em milesegundos
		private long blockedAttempt;
		private String clientAddress;
		private boolean blocked;

		public SegurancaLoginInfo(HttpServletRequest request) {
			// The configured header wins whenever it is non-empty; Client-IP is used only when
			// getRemoteAddr gives an empty value.
			String ip = request.getRemoteAddr();
			String headerParameter = LOGIN_HEADER_PARAMETER == null ? null : request.getHeader(LOGIN_HEADER_PARAMETER);
			String headerClientIp = request.getHeader("Client-IP");
			if (StringUtils.isNotEmpty(headerParameter)) {
				ip = headerParameter;
			} else if (StringUtils.isEmpty(ip) && StringUtils.isNotEmpty(headerClientIp)) {
				ip = headerClientIp;
			}
			this.clientAddress = ip;
			this.attempts = 0;
		}

		/**
		 * True once the penalty reaches login.security.time.attempt minutes, which defaults to 10,
		 * or 600000 ms.
		 */
		private boolean verifyIpBlocked() {
			if (getPenaltyDelay() >= TimeUnit.MINUTES.toMillis(Integer.parseInt(VERIFY_TIME_IP_BLOCK))) {
				return true;
			}
			return false;
		}

		public long getPenaltyDelay() {
			return penaltyDelay;
		}

		public void setPenaltyDelay(long penaltyDelay) {
			this.penaltyDelay = penaltyDelay;
		}

		public long getBlockedAttempt() {
			return blockedAttempt;
		}

		public void setBlockedAttempt(long blockedAttempt) {
			this.blockedAttempt = blockedAttempt;
		}

		public long getLastAttempt() {
			return lastAttempt;
		}

		public void setLastAttempt(long lastAttempt) {
			this.lastAttempt = lastAttempt;
		}

		public int getAttempts() {
			return attempts;
		}

		public void setAttempts(int attempts) {
			this.attempts = attempts;
		}

		public boolean isBlocked() {
			return blocked;
		}

		public void setBlocked(boolean blocked) {
			this.blocked = blocked;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((clientAddress == null) ? 0 : clientAddress.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SegurancaLoginInfo other = (SegurancaLoginInfo) obj;
			if (clientAddress == null) {
				if (other.clientAddress != null)
					return false;
			} else if (!clientAddress.equals(other.clientAddress))
				return false;
			return true;
		}

	}

}
