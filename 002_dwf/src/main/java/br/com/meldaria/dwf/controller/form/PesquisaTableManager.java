/*
 * Holds one search-grid table renderer for each HTTP session. getInstance stores it under
 * "PesquisaTableManager" with the default TableManager from ConfigScreenRender. buildGrid has to
 * run, or setTableRender be called, before any output, paging or sorting call, because those calls
 * throw while no renderer is held.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.servlet.ConfigScreenRender;
import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.TableData;

import java.io.Serializable;
import java.util.Collection;

import javax.servlet.http.HttpSession;

public class PesquisaTableManager implements Serializable {
	
	private static PesquisaTableManager pesquisaTableManager;
	
	private static final String NOME_SESSION = "PesquisaTableManager";
	
	private TableManager tableManager;
	
	/**
	 * Null until buildGrid or setTableRender runs; getTableRender and the output methods throw
	 * until then.
	 */
	private TableRenderer tableRender;        
	
	/**
	 * Private, so instances come only from getInstance and are shared through the session.
	 */
	private PesquisaTableManager() {}
	
	public String getGridHtmlNavgadorOutput() throws Exception {
		if (tableRender == null)
			throw new Exception("TableRender não iniciado.");
		return tableRender.getPageNavigator();
	}

	public String getGridHtmlOutput() throws Exception {
		if (tableRender == null)
			throw new Exception("TableRender não iniciado.");
		return tableRender.getOutput();
	}
	
	public static PesquisaTableManager getInstance(HttpSession session) throws Exception {
		PesquisaTableManager pesquisaTableManager = (PesquisaTableManager) session.getAttribute(NOME_SESSION);
		
		// Only the first call in a session sets the manager; later calls return the stored object
		// unchanged.
		if (pesquisaTableManager == null) {
			pesquisaTableManager = new PesquisaTableManager();
			session.setAttribute(NOME_SESSION, pesquisaTableManager);
			
		
				pesquisaTableManager.setTableManager(ConfigScreenRender.getInstance(session.getServletContext()).getTableManager());
			
		}
		return pesquisaTableManager;
	}
	
	public void setPage(int page) throws Exception {
		getTableRender().setCurrentPage(page);
	}
	
	public void setTableManager(TableManager tableManagerImpl) {
		this.tableManager = tableManagerImpl;
	}
				
	public TableManager getTableManager() {
		return tableManager;
	}

	public void setTableRender(TableRenderer tableRender) {
		this.tableRender = tableRender;
	}
	
	public TableRenderer getTableRender() throws Exception {
		if(tableRender == null)
			throw new Exception("TableRender não iniciado.");
		
		return tableRender;
	}
	
	/**
	 * Replaces the held renderer with the one the manager returns for nomeInstancia, then loads
	 * the data into a new TableData. Nothing is cached, the filter is not reset and no row-id
	 * builder is set.
	 */
	public void buildGrid(Collection data, String nomeInstancia) throws Exception {

		// The manager is read from this.tableManager. The user code is fixed at 0.
		setTableRender(getTableManager().getDynamicTableRenderer(nomeInstancia, 0));			
		
		TableData tableData;
		tableData = new TableData();

		tableData.setData(data);
		
		getTableRender().setTableData(tableData);
	}	
	
	public void ordenaColuna(String nomeColuna) throws Exception {
		
		getTableRender().setOrderingColumn(nomeColuna);
	}
}
