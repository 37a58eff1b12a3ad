package br.com.meldaria.modelcore.facades;

/**
 * Home da DWFUtilsFacade entregue por ServiceLocator.getHome.
 */
public interface DWFUtilsFacadeHome {
	DWFUtilsFacade create() throws Exception;
}
