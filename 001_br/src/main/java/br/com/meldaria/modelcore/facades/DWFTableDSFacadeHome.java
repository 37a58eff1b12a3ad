package br.com.meldaria.modelcore.facades;

/**
 * Home da DWFTableDSFacade entregue por ServiceLocator.getHome.
 */
public interface DWFTableDSFacadeHome {
	DWFTableDSFacade create() throws Exception;
}
