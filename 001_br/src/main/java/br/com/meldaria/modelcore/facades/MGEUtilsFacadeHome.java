package br.com.meldaria.modelcore.facades;

/**
 * Home da MGEUtilsFacade entregue por ServiceLocator.getHome.
 */
public interface MGEUtilsFacadeHome {
	MGEUtilsFacade create() throws Exception;
}
