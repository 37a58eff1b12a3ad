/*
 * Keeps one command-result map per thread. addCommand merges entries into the current thread's
 * map, getCommandReturn reads it, and clearCommands empties it while keeping the same map object.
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

    /**
     * @return Retorna o mapa de comandos da thread corrente, criando-o se necessário.
     */
    public static Map getCommandReturn() {
        Map mapComandos = (Map) threadLocal.get();
        // The map is created on first access in each thread, so callers never get null.
        if (mapComandos == null) {
            mapComandos = new ThreadLocalsRemover.CleanableMap();
            threadLocal.set(mapComandos);
        }
        return mapComandos;
    }

    public static void clearCommands() {
        getCommandReturn().clear();
    }
}
