/*
 * Keeps one command-result map per thread. addCommand merges entries into it, and getCommandReturn
 * creates it on first use. clearCommands empties the map but leaves it bound to the thread.
 */
package br.com.meldaria.dwf.controller.util;

import com.meldaria.util.ThreadLocalsRemover;

import java.io.Serializable;
import java.util.Map;

public class DWFCommandReturn implements Serializable {

	private static ThreadLocal threadLocal = new ThreadLocal();

	public static void addCommand(Map commandRet) {
		getCommandReturn().putAll(commandRet);
	}

	public static Map getCommandReturn() {
		Map mapComandos = (Map) threadLocal.get();
		// The map is created lazily, so every public method works even if nothing was stored
		// earlier on this thread.
		if (mapComandos == null) {
			mapComandos = new ThreadLocalsRemover.CleanableMap();
			threadLocal.set(mapComandos);
		}

		return mapComandos;
	}
	
	public static void clearCommands(){
		getCommandReturn().clear();
	}
}
