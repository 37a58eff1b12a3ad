package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.DynamicLog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpSession;

/**
 * Keeps, per HTTP session, one stack of command return maps for each screen id. The instance
 * itself lives in the session under ID_CACHE_SESSION.
 */
public class CacheCommandReturn implements Serializable {
	
	public static final String ID_CACHE_SESSION = "cacheCommandReturn";
	
	private static CacheCommandReturn cacheCommandReturn;
	
	private Map cache = new HashMap();
	
	private CacheCommandReturn() {
		
	}
	
	/**
	 * Obtém o último valor armazenado na pilha de uma tela
	 * 
	 * @param idTela identificador da tela
	 * 
	 * @return
	 */
	public Map pop(BigDecimal idTela) {
		Stack stackCommand = (Stack) this.cache.get(idTela);
		// A missing or empty stack yields a new empty map, never null.
		if ( stackCommand == null || stackCommand.isEmpty() ) return new HashMap();
		Map ret = (Map) stackCommand.pop();
		// The "stack" = "true" flag tells the caller that older entries remain for this screen
		// after this pop.
		if ( stackCommand.size() > 0 ) {
			ret.put( "stack", "true" );
		}
		return ret;
	}
	
	/**
	 * Insere um comando na pilha de uma tela.
	 * 
	 * @param returnCommand map com os dados a serem armazenados no comando.
	 * @param idTela identificador da tela.
	 * 
	 */
	public void push(Map returnCommand, BigDecimal idTela) {
		Stack stackCommand = (Stack) this.cache.get(idTela);
		if ( stackCommand == null ) {
			stackCommand = new Stack();
		}
		DynamicLog.getLog().info("pilha de comandos: " + idTela + " ret: " + returnCommand);
		// The stored copy drops "forward". The caller's map keeps its own forward.
		Map pushMap = new HashMap(returnCommand);
		pushMap.remove("forward");
		stackCommand.push(pushMap);
		// Needed when the stack was just created. Re-putting an existing stack is harmless.
		this.cache.put(idTela, stackCommand);
	}
	
	
	public static CacheCommandReturn getSessionInstance(HttpSession session) {
		CacheCommandReturn cacheCommandReturn = (CacheCommandReturn) session.getAttribute(ID_CACHE_SESSION);
		if ( cacheCommandReturn == null ) {
			cacheCommandReturn = new CacheCommandReturn();
			session.setAttribute(ID_CACHE_SESSION, cacheCommandReturn);
		}
		return cacheCommandReturn;
	}

}
