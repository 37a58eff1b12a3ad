package br.com.meldaria.modelcore.facades;

/**
 * Home da MGEReportFacade entregue por ServiceLocator.getHome.
 */
public interface MGEReportFacadeHome {
	MGEReportFacade create() throws Exception;
}
