package br.com.meldaria.modelcore.facades;

/**
 * Fachada de utilidades do MGE entregue por Facade.getMGEUtilsFacade; nenhum chamador usa membros dela.
 */
public class MGEUtilsFacade {
}
