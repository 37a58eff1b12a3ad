/*
 * Serves shell scripts' facade calls by resolving each one against the HTTP session stored in
 * ThreadLocalWrapper for the current thread. Grid methods fetch the screen's render from the
 * session's GridTableRender, keyed by the screen code as a string. The other methods delegate to
 * singletons or return new beans.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.form.FormManagerImpl;
import br.com.meldaria.dwf.controller.form.GridTableRender;
import br.com.meldaria.dwf.controller.form.PopulateVO;
import br.com.meldaria.dwf.controller.form.ScreenSessionCache;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.dwf.exceptions.CommandException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mge.table.mbean.TableData;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.math.BigDecimal;
import java.util.Collection;

public class BshFacadeImpl implements BshFacade {

	/* (non-Javadoc)
	 * @see br.com.meldaria.dwf.controller.BshFacade#getCollectionGrid(java.math.BigDecimal)
	 */
	public Collection getCollectionGrid(BigDecimal codigoTela) throws Exception {
		// The render key is codigoTela.toString(), so BigDecimals 10 and 10.0 give different keys,
		// "10" and "10.0".
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper
				.getSession());
		return grid.getTableRender(codigoTela.toString()).getDataCollection();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.dwf.controller.BshFacade#getCrudEntityFacade()
	 */
	public DWFCRUDFacade getCrudEntityFacade() throws Exception {
		return Facade.getCrudEntityFacade(ThreadLocalWrapper.getSession());
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.dwf.controller.BshFacade#getFormManager()
	 */
	public FormManagerImpl getFormManager() throws Exception {
		return FormManagerImpl.getInstance();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.dwf.controller.BshFacade#getLinhaCollectionGrid(java.math.BigDecimal, java.lang.String)
	 */
	public DynamicVO getLinhaCollectionGrid(BigDecimal codigoTela, String idLinha) throws Exception {
		// Row ids are read as text ending in "_" plus an index, so "grid_3" gives row 3; an id
		// with no "_" is parsed whole, and a non-numeric tail throws NumberFormatException.
		if (idLinha == null || idLinha.length() == 0) {
			throw new CommandException("Linha do grid informada é inválida.");
		}
		idLinha = idLinha.substring(idLinha.lastIndexOf("_") + 1);
		int linha = Integer.parseInt(idLinha);
		TableData tableData = getTableDataGrid(codigoTela);
		// The parsed index goes straight to getRowByIndex and the row is cast to DynamicVO.
		return (DynamicVO) tableData.getRowByIndex(linha);
	}
	
	public TableData getTableDataGrid(BigDecimal codigoTela) throws Exception {
		GridTableRender grid = GridTableRender.getInstance(ThreadLocalWrapper
				.getSession());
		return grid.getTableRender(codigoTela.toString()).getTableData();
	}
	
	public TelaBean getTelaBean(BigDecimal codigoTela) throws Exception {
		return ScreenSessionCache.getInstance().getTelaBean(codigoTela);
	}
	/**
	 * Each call returns a new bean, so scripts building separate commands do not share parameters.
	 */
	public CommandBshBean commandBshBeanFactory(String nomeViewCommand) {
		return new CommandBshBean(nomeViewCommand);
	}
	public PopulateVO populateVOFactory() {
		return new PopulateVO();
	}
}
