/*
 * Keeps one EntityFacade, created when the class loads, and returns that same instance on every
 * call.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/**
 * Fachada das entidades do dicionário.
 */
public class EntityFacadeFactory {
	private static final EntityFacade dwfFacade = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return dwfFacade;
	}
}
