/*
 * Keeps table renderers in a map stored in the HTTP session and looks them up by table name.
 * iniciaTableRender builds a renderer from the "mge-core" table manager, attaches the data and
 * bean name, and stores it. getTableRenderer finds it again later, and buildGrid turns it into
 * HTML keyed by table name.
 */
package br.com.meldaria.dwf.controller.form;

import br.com.meldaria.dwf.controller.util.DynamicUtil;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.mge.table.client.TableManager;
import br.com.meldaria.mge.table.client.TableRenderer;
import br.com.meldaria.mge.table.mbean.MGETable;
import br.com.meldaria.mge.table.mbean.TableData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class TableRenderManager {
	// nome usado para colocar os table renders na sessão.
	public static final  String NOME_TABLE_RENDER_SESSION = "TableRenderer";
	public static final  String NOME_FORWARD = "fw";
	public static final  String NOME_BEAN = "nbean";
	public static final  String NOME_TABELA = "tabela";
	public static final  String NOME_PAGE = "page";

	/**
	 * Coloca em map o tableRender para um futuro retorno.
	 * 
	 * @param tabRender
	 * @param nomeTabela
	 * @throws Exception
	 */
	public static void setTableRenderer(TableRenderer tabRender, String nomeTabela) throws Exception {

		HttpSession session = ThreadLocalWrapper.getRequest().getSession();

		Map mapRender = null;
		// The first call in a session finds no map, because getMapTableRender throws instead of
		// returning null, so a new map is created here.
		try {
			mapRender = getMapTableRender();
		} catch (Exception e) {
			mapRender = new HashMap();
		}

		// A renderer already stored under the same table name is replaced.
		mapRender.put(nomeTabela, tabRender);

		// The map is written back to the session even when it came from there.
		session.setAttribute(NOME_TABLE_RENDER_SESSION, mapRender);
	}
	
	public static TableRenderer getTableRenderer(String nomeTabela) throws Exception {
		Map mapRender = getMapTableRender();
		return getTableRendererFromMap(mapRender, nomeTabela);
	}

	/**
	 * Inicia/Altera o conteudo dos resultados da query para a tabela.
	 * 
	 * @param nomeTable
	 * @param nomeBean
	 * @param dados
	 * @throws Exception
	 */
	public static void iniciaTableRender(String nomeTable, String nomeBean, Collection dados) throws Exception {
		// The user id of the logged user keys the renderer's per-user table setup.
		iniciaTableRender(nomeTable, nomeBean, dados, DynamicUtil.getUsuarioLogado().getUserID().intValue());
	}
	
	public static void iniciaTableRender(String nomeTable, String nomeBean, Collection dados, int codUsuarioLogado) throws Exception {
		
		try {
			TableManager tableManager = MGETable.getInstance().getTableManager("mge-core");
			TableRenderer tableRenderer = tableManager.getTableRenderer(nomeTable, codUsuarioLogado);
			// Each call gets a fresh TableData, so earlier data and state for this table are
			// dropped once the new renderer replaces the old one in the map.
			TableData tableData = new TableData();
			tableData.setData(dados);

			tableRenderer.setTableData(tableData);

			// The bean name is stored under the same key as NOME_BEAN.
			tableRenderer.putProperty("nbean", nomeBean);

			setTableRenderer(tableRenderer, nomeTable);
		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown to the caller.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Throws when the session has no map, so a lookup before any iniciaTableRender call fails
	 * here.
	 */
	private static Map getMapTableRender() throws Exception {
		HttpSession session = ThreadLocalWrapper.getSession();

		Object objMapRender = session.getAttribute(NOME_TABLE_RENDER_SESSION);
		Map mapRender = null;
		if (objMapRender == null)
			throw new Exception("Informações de renders não encontrado.");
		else
			mapRender = (Map) objMapRender;

		return mapRender;
	}

	private static TableRenderer getTableRendererFromMap(Map mapRender, String nomeTabela) throws Exception {

		Object objRenderer = mapRender.get(nomeTabela);
		TableRenderer tabRenderer = null;

		if (objRenderer == null) {
			// A missing table name is an error, not a null result.
			throw new Exception("Renderer da tabela: " + nomeTabela + " não encontrado.");
		}
		tabRenderer = (TableRenderer) objRenderer;

		return tabRenderer;
	}

	
	/**
	 * Retorna o grid e o navegador do render passado em formato html,
	 * com chaves baseadas no nome da tabela.
	 * 
	 * @param tabela
	 * @param render
	 * @return
	 * @throws Exception
	 */
	public static Map buildGrid(String tabela,TableRenderer render) throws Exception {

		
		Map result = new HashMap();

		// The keys carry the table name, so "pedidos" gives "grid-pedidos" and "nav-pedidos".
		result.put("grid-" + tabela, render.getOutput());
		result.put("nav-" + tabela, render.getPageNavigator());
		
		return result;
	}
	
	

}
