package br.com.meldaria.modelcore.facades;

/**
 * Home da DWFTableDSStaticFacade entregue por ServiceLocator.getHome.
 */
public interface DWFTableDSStaticFacadeHome {
	DWFTableDSStaticFacade create() throws Exception;
}
