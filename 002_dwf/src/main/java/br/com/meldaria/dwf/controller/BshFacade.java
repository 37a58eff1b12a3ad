package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.PopulateVO;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

/**
 * Interface comum para acesso a facade nos shell scripts através da variavel
 * "bsh"
 * 
 */
public interface BshFacade extends Serializable {

	/**
	 * Busca collection de um grid da tela atual
	 * 
	 * @param codigoTela
	 * @return
	 */
	public Collection getCollectionGrid(BigDecimal codigoTela)
			throws Exception;

	/**
	 * CRUD facade bound to the current request's session.
	 */
	public DWFCRUDFacade getCrudEntityFacade() throws Exception;

	public FormManagerImpl getFormManager()	throws Exception;

	/**
	 * Busca um linha do grid atraves do id da linha (Este id é gerado pelo
	 * click da linha)
	 * 
	 * @param codigoTela
	 * @param idLinha
	 * @return
	 */
	public DynamicVO getLinhaCollectionGrid(BigDecimal codigoTela, String idLinha) throws Exception;

	/**
	 * Table data behind the grid of the given screen, used to read rows by index.
	 */
	public TableData getTableDataGrid(BigDecimal codigoTela) throws Exception ;
	
	/**
	 * Screen definition held in the session screen cache.
	 */
	public TelaBean getTelaBean(BigDecimal codigoTela) throws Exception;

	/**
	 * Builds a command named nomeViewCommand for a script to fill and submit.
	 */
	public CommandBshBean commandBshBeanFactory(String nomeViewCommand);

	public PopulateVO populateVOFactory();
}
