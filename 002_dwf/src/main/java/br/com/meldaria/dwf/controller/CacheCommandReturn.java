/*
 * Keeps, per HTTP session, one stack of command return maps for each screen id. push stores a copy
 * of the map without its "forward" entry; pop returns the top map, flagged "stack"="true" when
 * more remain, or a new empty map when none are stacked. getSessionInstance creates the instance
 * and stores it in the session on first use.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.DynamicLog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpSession;

/**
 * Pilha, por tela, dos retornos de comandos, mantida na sessão.
 * 
 */
public class CacheCommandReturn implements Serializable {
	public static final String ID_CACHE_SESSION = "cacheCommandReturn";
	
	private static CacheCommandReturn cacheCommandReturn;
	/**
	 * Screen id to Stack of maps; keys compare with BigDecimal.equals, so 10 and 10.0 are
	 * different screens.
	 */
	private Map cache;

	private CacheCommandReturn() {
		cache = new HashMap();
	}

	public Map pop(BigDecimal idTela) {

		Stack stackCommand = (Stack) cache.get(idTela);

		if (stackCommand == null || stackCommand.isEmpty()) {
			return new HashMap();
		}

		Map ret = (Map) stackCommand.pop();
		// After pushing A then B, the first pop gives B with "stack" set and the second gives A
		// without it.
		if (stackCommand.size() > 0) {
			ret.put("stack", "true");
		}
		return ret;
	}

	public void push(Map returnCommand, BigDecimal idTela) {

		Stack stackCommand = (Stack) cache.get(idTela);
		if (stackCommand == null) {
			stackCommand = new Stack();
		}

		DynamicLog.getLog().info("pilha de comandos: " + idTela + " ret: " + returnCommand);

		// Copying keeps the removal of "forward" from changing the caller's map.
		Map pushMap = new HashMap(returnCommand);
		pushMap.remove("forward");
		stackCommand.push(pushMap);
		cache.put(idTela, stackCommand);

	}

	public static CacheCommandReturn getSessionInstance(HttpSession session) {
		CacheCommandReturn cacheCommandReturn = (CacheCommandReturn) session.getAttribute(ID_CACHE_SESSION);
		
		if (cacheCommandReturn == null) {
			cacheCommandReturn = new CacheCommandReturn();
			session.setAttribute(ID_CACHE_SESSION, cacheCommandReturn);
		}
		return cacheCommandReturn;
	}
	
}
