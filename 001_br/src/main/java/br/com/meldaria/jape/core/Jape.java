package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Início e fim da persistência por módulo: no primeiro início a base é conectada e preparada (tabelas que
 * faltam), para que uma base inacessível falhe já no início do módulo.
 */
public class Jape {
	private static final Set<String> modulos = new HashSet<String>();

	public static synchronized void init(String ctx) throws Exception {
		if (modulos.isEmpty()) {
			JdbcWrapper jdbc = new JdbcWrapper();
			try {
				jdbc.openSession();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		modulos.add(ctx);
	}

	public static synchronized void stop(String ctx) {
		modulos.remove(ctx);
	}
}
